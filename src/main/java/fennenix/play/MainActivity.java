package fennenix.play;

import android.app.Activity;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

/**
 * The app's start: shows the main layout and opens the music history dialog over it.
 */
public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		HistDlg.show(this);
	}

	/**
	 * Searches events, one "MM/dd yyyy what happened" a line, or the bundled history.txt when null,
	 * for date ("MM/dd"). Returns each match in file order as "-yyyy what happened\n", or none.
	 */
	String findHistoricalEvents(String events, String date, String none)
	{
		StringBuilder found = new StringBuilder();
		try
		{
			BufferedReader reader = new BufferedReader(events != null ? new StringReader(events) : new InputStreamReader(getAssets().open("history.txt"), "UTF-8"));
			// The space after date keeps "01/1" from matching "01/12" lines; cutting date.length()
			// + 1 characters leaves "yyyy what happened".
			for (String line; (line = reader.readLine()) != null; )
				if (line.startsWith(date + " "))
					found.append('-').append(line.substring(date.length() + 1)).append('\n');
			reader.close();
		}
		catch (IOException e)
		{
		}
		// A read error keeps the matches found before it; no match at all returns none.
		return found.length() > 0 ? found.toString() : none;
	}
}
