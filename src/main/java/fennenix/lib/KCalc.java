/*
 * Evaluates an expression string to a double with a recursive-descent parser. calculateExpression
 * reads the first token and calls _e0, and each _eN level parses operands at the next tighter
 * level and folds in its own operators, down to _eA for numbers, strings, prefix operators,
 * brackets and named functions. The lexer _getToken moves a cursor through the text and leaves the
 * current token in static fields that every method shares, so one expression is evaluated at a
 * time. Each level expects its first token to be already read, and leaves the token after its
 * operand current. Truth values are 1 and 0, and any nonzero operand counts as true.
 */
package fennenix.lib;

public class KCalc {
	static String _expression;
	/**
	 * Index of the next unread character of _expression; the lexer treats any index at or past the
	 * end as end of input.
	 */
	static int _expIdx;
	/**
	 * Value of a "#" (number) token; reset to 0 for every other token.
	 */
	static double _tokenValue;
	/**
	 * Text of a "\"" (quoted string) token, null otherwise.
	 */
	static String _tokenString;
	/**
	 * Current token, compared with == throughout; this matches because _getToken assigns it from
	 * string literals, which Java interns. "" marks end of input.
	 */
	static String _token;

	public static double calculateExpression(String expression) {
		_expression = expression;
		_expIdx = 0;
		// Primes the first token. An empty or blank string leaves the token "" and evaluates to
		// NaN.
		_getToken();
		return _e0();
	}

	/**
	 * Conditional a ? b : c, the loosest level. Both branches are evaluated before one is picked,
	 * and the else branch recurses into _e0, so a ? b : c ? d : e groups as a ? b : (c ? d : e).
	 */
	static double _e0() {
		double expVal = _e1();
		if (_token == "?") {
			double expValP, expValN;
			_getToken();
			expValP = _e0();
			// Steps over the separator between the branches without checking what it is.
			_getToken();
			expValN = _e0();
			if (expVal != 0)
				expVal = expValP;
			else
				expVal = expValN;
		}
		return expVal;
	}

	/**
	 * Logical or, left to right: 1 if either side is nonzero, else 0; both sides are always
	 * evaluated.
	 */
	static double _e1() {
		double expVal, expVal2;
		expVal = _e2();
		while (_token == "or") {
			_getToken();
			expVal2 = _e2();
			if (expVal2 == 0 && expVal == 0)
				expVal = 0;
			else
				expVal = 1;
		}
		return expVal;
	}

	/**
	 * Logical xor: 1 when exactly one side is nonzero, so 2 xor 3 is 0 and 2 xor 0 is 1.
	 */
	static double _e2() {
		double expVal, expVal2;
		expVal = _e3();
		while (_token == "xor") {
			_getToken();
			expVal2 = _e3();
			if ((expVal2 == 0 && expVal == 0) || (expVal2 != 0 && expVal != 0))
				expVal = 0;
			else
				expVal = 1;
		}
		return expVal;
	}

	/**
	 * Logical and: 1 only when both sides are nonzero.
	 */
	static double _e3() {
		double expVal, expVal2;
		expVal = _e4();
		while (_token == "and") {
			_getToken();
			expVal2 = _e4();
			if (expVal2 == 0 || expVal == 0)
				expVal = 0;
			else
				expVal = 1;
		}
		return expVal;
	}

	/**
	 * Bitwise or on operands cast to int, which truncates toward zero: 5.7 | 2 gives 5 | 2 = 7.
	 */
	static double _e4() {
		double expVal, expVal2;
		expVal = _e5();
		while (_token == "|") {
			_getToken();
			expVal2 = _e5();
			expVal = (int)expVal | (int)expVal2;
		}
		return expVal;
	}

	/**
	 * Bitwise xor, spelled "^|" because "^" alone is power: 6 ^| 3 gives 5.
	 */
	static double _e5() {
		double expVal, expVal2;
		expVal = _e6();
		while (_token == "^|") {
			_getToken();
			expVal2 = _e6();
			expVal = (int)expVal ^ (int)expVal2;
		}
		return expVal;
	}

	/**
	 * Bitwise and: 6.9 & 3 gives 6 & 3 = 2.
	 */
	static double _e6() {
		double expVal, expVal2;
		expVal = _e7();
		while (_token == "&") {
			_getToken();
			expVal2 = _e7();
			expVal = (int)expVal & (int)expVal2;
		}
		return expVal;
	}

	/**
	 * Equality level. The token right after the operator picks the mode: a quoted string there
	 * selects string comparison with compareTo, and anything else compares numbers.
	 */
	static double _e7() {
		double expVal, expVal2;
		String expStr, expStr2;
		expVal = _e8();
		// _tokenString is non-null only when the left operand was a quoted string, because _eA
		// restores it after reading the next token. A number never equals, nor contains, a string.
		expStr = _tokenString;
		while (_token == "==" || _token == "=" || _token == "!=" || _token == "<>") {
			if (_token == "==" || _token == "=") {
				_getToken();
				if (_token == "\"") {  // string comparison
					expVal2 = _e8();   // doesn't matter what type
					expStr2 = _tokenString;
					if (expStr != null && expStr.compareTo(expStr2) == 0)
						expVal = 1;
					else
						expVal = 0;
					// The right string becomes the left one for a following operator in the chain.
					expStr = expStr2;
				} else {  // number comparison
					expVal2 = _e8();
					if (expVal == expVal2)
						expVal = 1;
					else
						expVal = 0;
				}
			} else if (_token == "!=" || _token == "<>") {
				// Keeps the operator, because the next _getToken overwrites _token.
				String op = _token;
				_getToken();
				if (_token == "\"") {  // string comparison
					expVal2 = _e8();   // doesn't matter what type
					expStr2 = _tokenString;
					if (op == "!=") {
						if (expStr == null || expStr.compareTo(expStr2) != 0)
							expVal = 1;
						else
							expVal = 0;
					} else {
						// Between strings, <> yields 1 when the left string contains the right
						// one, so "abcd" <> "bc" is 1; between numbers it means not equal.
						if (expStr != null && expStr.contains(expStr2))
							expVal = 1;
						else
							expVal = 0;
					}
					expStr = expStr2;
				} else {  // number comparison
					expVal2 = _e8();
					if (expVal != expVal2)
						expVal = 1;
					else
						expVal = 0;
				}
			}
		}
		return expVal;
	}

	/**
	 * Relational level, built like _e7; strings compare by char order, so "abc" < "abd" gives 1.
	 */
	static double _e8() {
		double expVal, expVal2;
		String expStr, expStr2;
		expVal = _e9();
		// A number against a string is neither greater nor less.
		expStr = _tokenString;
		while (_token == ">" || _token == "<" || _token == ">=" || _token == "<=") {
			if (_token == ">") {
				_getToken();
				if (_token == "\"") {  // string comparison
					expVal2 = _e9();   // doesn't matter what type
					expStr2 = _tokenString;
					if (expStr != null && expStr.compareTo(expStr2) > 0)
						expVal = 1;
					else
						expVal = 0;
					expStr = expStr2;
				} else {  // number comparison
					expVal2 = _e9();
					if (expVal > expVal2)
						expVal = 1;
					else
						expVal = 0;
				}
			} else if (_token == "<") {
				_getToken();
				if (_token == "\"") {  // string comparison
					expVal2 = _e9();   // doesn't matter what type
					expStr2 = _tokenString;
					if (expStr != null && expStr.compareTo(expStr2) < 0)
						expVal = 1;
					else
						expVal = 0;
					expStr = expStr2;
				} else {  // number comparison
					expVal2 = _e9();
					if (expVal < expVal2)
						expVal = 1;
					else
						expVal = 0;
				}
			} else if (_token == ">=") {
				_getToken();
				if (_token == "\"") {  // string comparison
					expVal2 = _e9();   // doesn't matter what type
					expStr2 = _tokenString;
					if (expStr != null && expStr.compareTo(expStr2) >= 0)
						expVal = 1;
					else
						expVal = 0;
					expStr = expStr2;
				} else {  // number comparison
					expVal2 = _e9();
					if (expVal >= expVal2)
						expVal = 1;
					else
						expVal = 0;
				}
			} else if (_token == "<=") {
				_getToken();
				if (_token == "\"") {  // string comparison
					expVal2 = _e9();   // doesn't matter what type
					expStr2 = _tokenString;
					if (expStr != null && expStr.compareTo(expStr2) <= 0)
						expVal = 1;
					else
						expVal = 0;
					expStr = expStr2;
				} else {  // number comparison
					expVal2 = _e9();
					if (expVal <= expVal2)
						expVal = 1;
					else
						expVal = 0;
				}
			}
		}
		return expVal;
	}

	/**
	 * Addition and subtraction, folded left to right: 10 - 4 - 3 gives 3.
	 */
	static double _e9() {
		double expVal, expVal2;
		expVal = _e10();
		while (_token == "+" || _token == "-") {
			if (_token == "+") {
				_getToken();
				expVal2 = _e10();
				expVal += expVal2;
			} else if (_token == "-") {
				_getToken();
				expVal2 = _e10();
				expVal -= expVal2;
			}
		}
		return expVal;
	}

	/**
	 * Double arithmetic: x / 0 gives an infinity or NaN rather than throwing, and % keeps the left
	 * operand's sign, so -7 % 3 is -1.
	 */
	static double _e10() {
		double expVal, expVal2;
		expVal = _e11();
		while (_token == "*" || _token == "/" || _token == "%") {
			if (_token == "*") {
				_getToken();
				expVal2 = _e11();
				expVal *= expVal2;
			} else if (_token == "/") {
				_getToken();
				expVal2 = _e11();
				expVal /= expVal2;
			} else if (_token == "%") {
				_getToken();
				expVal2 = _e11();
				expVal %= expVal2;
			}
		}
		return expVal;
	}

	/**
	 * Power, folded left to right: 2 ^ 3 ^ 2 is (2^3)^2 = 64. Operands come from _eA, so a sign
	 * binds tighter: -2 ^ 2 is 4.
	 */
	static double _e11() {
		double expVal, expVal2;
		expVal = _eA();
		while (_token == "^") {
			_getToken();
			expVal2 = _eA();
			expVal = Math.pow(expVal, expVal2);
		}
		return expVal;
	}

	/**
	 * Prefix operators and one-argument functions take their operand from _eA itself, so sqrt 16 +
	 * 9 is sqrt(16) + 9 = 13. Several-argument functions read the name, then the opening bracket,
	 * then comma-separated _e0 operands, stepping over commas and the closing bracket without
	 * checking them.
	 */
	static double _eA() {
		// An unrecognised token, end of input included, yields NaN and is not consumed.
		double expVal = Double.NaN;
		String expStr;
		if (_token == "#") {
			expVal = _tokenValue;
			_getToken();
		} else if (_token == "\"") {  // string (not number)
			expStr = _tokenString;
			_getToken();
			// _getToken cleared _tokenString when moving past the string; restoring it lets _e7
			// and _e8 read the string operand. Its numeric value is 0.
			_tokenString = expStr;
			expVal = 0;
		} else if (_token == "!" || _token == "not") {
			_getToken();
			expVal = _eA() == 0 ? 1 : 0;
		} else if (_token == "+") {
			_getToken();
			expVal = _eA();
		} else if (_token == "-") {
			_getToken();
			expVal = -_eA();
		} else if (_token == "(" || _token == "[" || _token == "{") {
			_getToken();
			expVal = _e0();
			_getToken();
		} else if (_token == "abs") {
			_getToken();
			expVal = Math.abs(_eA());
		} else if (_token == "neg") {
			_getToken();
			expVal = -_eA();
		} else if (_token == "inv") {
			_getToken();
			expVal = 1 / _eA();
		} else if (_token == "sqrt") {
			_getToken();
			expVal = Math.sqrt(_eA());
		} else if (_token == "sin") {
			_getToken();
			expVal = Math.sin(_eA());
		} else if (_token == "cos") {
			_getToken();
			expVal = Math.cos(_eA());
		} else if (_token == "tan") {
			_getToken();
			expVal = Math.tan(_eA());
		} else if (_token == "asin") {
			_getToken();
			expVal = Math.asin(_eA());
		} else if (_token == "acos") {
			_getToken();
			expVal = Math.acos(_eA());
		} else if (_token == "atan") {
			_getToken();
			expVal = Math.atan(_eA());
		} else if (_token == "log") {
			_getToken();
			// log is base 10 and ln is natural; the trigonometric functions work in radians.
			expVal = Math.log10(_eA());
		} else if (_token == "ln") {
			_getToken();
			expVal = Math.log(_eA());
		} else if (_token == "exp") {
			_getToken();
			expVal = Math.exp(_eA());
		} else if (_token == "int") {
			_getToken();
			// Rounds down, so int -2.5 is -3.
			expVal = Math.floor(_eA());
		} else if (_token == "fact") {
			_getToken();
			double n = _eA();
			expVal = 1;
			// Multiplies 2 through n: fact 5 is 120, n of 1 or less gives 1, and fact 3.5 stops at
			// 3, giving 6.
			for (int i = 2; i <= n; i++)
				expVal *= i;
		} else if (_token == "rnd") {
			_getToken();
			// The second call steps over the opening bracket.
			_getToken();
			expVal = _e0();
			double step = 1;
			if (_token == ",") {
				_getToken();
				step = Math.abs(_e0());
			}
			// Rounds to the nearest multiple of step, halves away from zero: rnd(7.3, 2) gives 8.3
			// - 0.3 = 8, and rnd(-7.3, 2) gives -8.3 + 0.3 = -8.
			if (expVal >= 0) {
				expVal += step / 2;
				expVal -= expVal % step;
			} else {
				expVal -= step / 2;
				expVal += (-expVal) % step;
			}
			_getToken();
		} else if (_token == "mod" || _token == "rem") {
			_getToken();
			_getToken();
			expVal = _e0();
			_getToken();  // comma
			expVal %= _e0();
			_getToken();
		} else if (_token == "pow") {
			_getToken();
			_getToken();
			expVal = _e0();
			_getToken();  // comma
			expVal = Math.pow(expVal, _e0());
			_getToken();
		} else if (_token == "min") {
			_getToken();
			_getToken();
			expVal = _e0();
			while (_token == ",") {
				_getToken();
				expVal = Math.min(expVal, _e0());
			}
			_getToken();
		} else if (_token == "max") {
			_getToken();
			_getToken();
			expVal = _e0();
			while (_token == ",") {
				_getToken();
				expVal = Math.max(expVal, _e0());
			}
			_getToken();
		} else if (_token == "gcd" || _token == "lcm") {
			String op = _token;
			_getToken();
			_getToken();
			expVal = Math.abs(_e0());
			while (_token == ",") {
				_getToken();
				double expVal2 = Math.abs(_e0());
				// lcm is a * b / gcd(a, b): 12 and 18 give 216 / 6 = 36.
				expVal = op == "gcd" ? _gcd(expVal, expVal2) : expVal * expVal2 / _gcd(expVal, expVal2);
			}
			_getToken();
		} else if (_token == "sum") {
			_getToken();
			_getToken();
			expVal = _e0();
			while (_token == ",") {
				_getToken();
				expVal += _e0();
			}
			_getToken();
		} else if (_token == "prod") {
			_getToken();
			_getToken();
			expVal = _e0();
			while (_token == ",") {
				_getToken();
				expVal *= _e0();
			}
			_getToken();
		} else if (_token == "avg" || _token == "ave") {
			_getToken();
			_getToken();
			expVal = _e0();
			int num = 1;
			while (_token == ",") {
				num++;
				_getToken();
				expVal += _e0();
			}
			_getToken();
			// num counts the arguments, so avg(1, 2, 6) is 9 / 3 = 3.
			expVal /= num;
		} else if (_token == "rand") {
			_getToken();
			_getToken();
			double min = _e0();
			_getToken();  // comma
			double max = _e0();
			// Math.random lies in [0, 1), so the result runs from min up to, but excluding, max.
			expVal = min + (max - min) * Math.random();
			_getToken();
		} else if (_token == "cond"|| _token == "ifte") {
			_getToken();
			_getToken();
			double expCond = _e0();
			_getToken();  // comma
			double expIf = _e0();
			_getToken();  // comma
			double expElse = _e0();
			// All three arguments were evaluated before this choice.
			if (expCond != 0)
				expVal = expIf;
			else
				expVal = expElse;
			_getToken();
		}
		return expVal;
	}

	// Euclid's algorithm; the result is never negative, and gcd(0, 0) is 0.
	static double _gcd(double a, double b) {
		// For 12 and 18 the pairs go (18, 12), (12, 6), (6, 0), returning 6.
		while (b != 0) {
			double r = a % b;
			a = b;
			b = r;
		}
		return Math.abs(a);
	}

	static void _getToken() { // this is a lexical analyzer
		char c;
		// Every call resets all three token fields, so nothing from the previous token carries
		// over.
		_token = "";
		_tokenValue = 0;
		_tokenString = null;
		do {
			// Past the end the read yields char 0, which ends the loop; the decrement below leaves
			// _expIdx on the first non-blank character.
			c = (_expIdx < _expression.length()) ? _expression.charAt(_expIdx) : (char) 0;
			_expIdx++;
		} while (c == ' ' || c == '\t' || c == '\r' || c == '\n');
		_expIdx--;
		// At end of input the token stays "", which no level treats as an operator.
		if (_expIdx < _expression.length()) {
			// Symbols match by prefix in list order, so a longer one must precede any that is its
			// prefix, as ">=" before ">" and "^|" before "^". Words match by prefix too, with no
			// check of the next character.
			String[] punctSyms = {
					"+", "-", "*", "/", "%",
					"|", "&", ",",
					"(", ")", "[", "]", "{", "}",
					"?", ":",
					"^|",
					">=", "<=", "==", "=", "!=", "<>", ">", "<",
					"!", "^", "not", "and", "xor", "or",
					"sqrt", "neg", "inv", "abs",
					"cos", "sin", "tan", "acos", "asin", "atan",
					"log", "ln", "exp",
					"pow", "min", "max", "sum", "prod", "avg", "ave",
					"rnd", "int", "rem", "mod",
					"rand", "cond", "ifte", "fact", "lcm", "gcd"
			};
			for (String psym : punctSyms)
				if (_expression.startsWith(psym, _expIdx)) {
					_token = psym;
					_expIdx += psym.length();
					return;
				}
			if (_expression.startsWith("pi", _expIdx)) {
				_token = "#";
				_tokenValue = Math.acos(-1);
				_expIdx += 2;
				return;
			} else if (c == '.' || (c >= '0' && c <= '9')) {  // numeric value
				_token = "#";
				_tokenValue = 0;
				while (c != '.') {
					c = _expression.charAt(_expIdx);
					if (c < '0' || c > '9')
						break;
					_tokenValue = _tokenValue * 10 + (c - '0');
					_expIdx++;
					if (_expIdx >= _expression.length())
						break;
				}
				if (c == '.') {
					long d = 1;
					_expIdx++;
					if (_expIdx < _expression.length()) {
						do {
							c = _expression.charAt(_expIdx);
							if (c < '0' || c > '9')
								break;
							_tokenValue = _tokenValue + (c - '0') / (double)(d *= 10);
							_expIdx++;
						} while (_expIdx < _expression.length());
					}
				}
			} else if (c=='"') {  // quoted string value
				// The string runs to the next double quote or to the end of input, with no escape
				// sequences; the last increment steps past the closing quote.
				_token = "\"";
				_tokenString = "";
				_expIdx++;
				do {
					c = _expression.charAt(_expIdx);
					if (c == '"')
						break;
					else
						_tokenString += c;
					_expIdx++;
				} while (_expIdx < _expression.length());
				_expIdx++;
			} else {  // any other single character
				// No parser level compares equal to this token, so as an operand it yields NaN.
				char seq[] = {c};
				_token = new String(seq);
				_expIdx++;
			}
		}
	}
}
