/*
 * Checks KCalc.calculateExpression on operator precedence, named functions, number and string
 * comparisons, and the ternary operator, each to within 1e-9. It runs as a plain JUnit test with
 * no Android runtime. True and false come back as 1 and 0, and an unknown name gives NaN.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KCalcTest {
	private static void check(double expected, String expression) {
		assertEquals(expression, expected, KCalc.calculateExpression(expression), 1e-9);
	}

	@Test
	public void operatorsFollowPrecedence() {
		check(14, "2 + 3 * 4");
		check(20, "(2 + 3) * [4]");
		check(3, "7 % 4 - 10 / 5 + 2");
		// ^ groups from the left here: (2 ^ 3) ^ 2 = 64, not 2 ^ 9.
		check(64, "2^3^2");
		// Unary minus binds tighter than ^, so this is (-2) ^ 2 = 4.
		check(4, "-2^2");
		check(2, "!0+1");
		check(1.25, ".25 + 1");
		// The bitwise operands are truncated, so 5.9 becomes 5, and 5 | 2 = 7.
		check(7, "5.9 | 2");
		// ^| is exclusive or: 6 (110) with 3 (011) gives 5 (101).
		check(5, "6 ^| 3");
		check(2, "6 & 3");
		check(1, "1 + 2 == 3 and 4 > 3");
		check(0, "1 xor 1 and 1");
		check(1, "0 or not 0");
		check(Math.PI, "pi");
		assertTrue(Double.isNaN(KCalc.calculateExpression("foo")));
	}

	@Test
	public void functionsEvaluateTheirOperands() {
		check(3, "abs -3");
		check(2, "int 2.7");
		check(4, "sqrt 16");
		check(2, "log 100");
		check(0.5, "inv 2");
		check(1, "min(3, 1, 2)");
		check(3, "max(3, 1, 2)");
		check(6, "sum(1, 2, 3)");
		check(24, "prod(2, 3, 4)");
		check(5, "avg(2, 4, 9)");
		// rnd rounds to a multiple of its second operand: 7.3 / 2 = 3.65 rounds to 4, giving 8,
		// and the negative case gives -8.
		check(8, "rnd(7.3, 2)");
		check(-8, "rnd(-7.3, 2)");
		check(3, "mod(7, 4)");
		check(1024, "pow(2, 10)");
		check(2, "cond(0, 1, 2)");
		check(120, "fact 5");
		check(120, "fact(5)");
		check(1, "fact 0");
		check(6, "gcd(12, 18)");
		// A negative operand still gives a positive divisor: 4 divides -8, 12 and 20.
		check(4, "gcd(-8, 12, 20)");
		check(12, "lcm(4, 6)");
		check(60, "lcm(4, 6, 10)");
		double r = KCalc.calculateExpression("rand(5, 6)");
		assertTrue(r >= 5 && r < 6);
	}

	@Test
	public void comparisonsTakeNumbersOrQuotedStrings() {
		check(1, "3 >= 3");
		check(0, "3 < 3");
		check(1, "2 <= 3");
		check(0, "2 != 2");
		check(1, "2 <> 3");
		check(1, "\"abc\" == \"abc\"");
		check(0, "\"abc\" = \"abd\"");
		check(1, "\"abc\" < \"abd\"");
		check(1, "\"b\" > \"a\"");
		check(1, "\"a\" != \"b\"");
		// For strings, <> gives 1 when the right side occurs inside the left side, as "ell" does
		// in "hello", unlike its numeric meaning of not equal.
		check(1, "\"hello\" <> \"ell\"");
		check(0, "\"hello\" <> \"bye\"");
		// Comparing a number with a string gives 0 for == and <, and 1 for !=.
		check(0, "3 == \"abc\"");
		check(1, "3 != \"abc\"");
		check(0, "3 < \"abc\"");
	}

	@Test
	public void ternaryPicksABranch() {
		check(2, "1 ? 2 : 3");
		check(3, "0 ? 2 : 3");
		// The second ternary nests in the else branch: 0 ? 1 : (1 ? 5 : 6) = 5.
		check(5, "0 ? 1 : 1 ? 5 : 6");
	}
}
