/*
 * Shows the how-to screen and recolours eight header texts from its layout. Each header's text
 * passes through prepareText, which turns '+' signs green and makes the hint phrase green and
 * italic. hintPattern is loaded in onCreate before initViews runs, since prepareText depends on
 * it.
 */
package cl.renvetor;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

public class HowToScreen extends Activity {

    private String hintPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.howto);

        // Must be loaded before initViews, because prepareText searches each header for this
        // phrase.
        hintPattern = getResources().getString(R.string.howto_hint);

        initViews();
    }

    /**
	 * Sets custom color on some parts of text
	 */
	private void initViews() {
        // Each header is read back from the layout, styled, and set again, so text set in the
        // layout XML is what gets styled.
        TextView headerOnePart1 = (TextView)findViewById(R.id.howto_header_one_part_1);
        headerOnePart1.setText(prepareText(headerOnePart1.getText().toString()));
        TextView headerTwoPart1 = (TextView)findViewById(R.id.howto_header_two_part_1);
        headerTwoPart1.setText(prepareText(headerTwoPart1.getText().toString()));
        TextView headerThreePart1 = (TextView)findViewById(R.id.howto_header_three_part_1);
        headerThreePart1.setText(prepareText(headerThreePart1.getText().toString()));
        TextView headerThreePart2 = (TextView)findViewById(R.id.howto_header_three_part_2);
        headerThreePart2.setText(prepareText(headerThreePart2.getText().toString()));
        TextView headerFourPart1 = (TextView)findViewById(R.id.howto_header_four_part_1);
        headerFourPart1.setText(prepareText(headerFourPart1.getText().toString()));
        TextView headerFourPart2 = (TextView)findViewById(R.id.howto_header_four_part_2);
        headerFourPart2.setText(prepareText(headerFourPart2.getText().toString()));
        TextView headerFivePart1 = (TextView)findViewById(R.id.howto_header_five_part_1);
        headerFivePart1.setText(prepareText(headerFivePart1.getText().toString()));
        TextView headerSixPart1 = (TextView)findViewById(R.id.howto_header_six_part_1);
        headerSixPart1.setText(prepareText(headerSixPart1.getText().toString()));
	}
	
	/**
	 * Sets spans of spec color
	 */
	private SpannableString prepareText(String textToPrepare){
		
		// Spans are set on a copy while indexes are searched in the plain string; both have the
		// same characters, so the indexes match.
		SpannableString prepared = new SpannableString(textToPrepare);
		// All + characters
		int beginIndex = -1;
		beginIndex = textToPrepare.indexOf("+");
		while(beginIndex >= 0){
			// ignore +1, +2 etc in the beginning
			if(beginIndex >= 4){
				prepared.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tip_green)), beginIndex, beginIndex + 1, 0);
			}
			// Searching from the next character moves past the current '+', so each one is visited
			// once and the loop ends when indexOf returns -1.
			beginIndex = textToPrepare.indexOf("+", beginIndex + 1);
		};
		
		// hint text: colored and italic
		if(textToPrepare.contains(hintPattern)){
			// Only the first occurrence of the hint phrase is styled; later repeats keep the plain
			// style.
			beginIndex = textToPrepare.indexOf(hintPattern);
			prepared.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tip_green)), beginIndex, beginIndex + hintPattern.length(), 0);
			prepared.setSpan(new StyleSpan(Typeface.ITALIC), beginIndex, beginIndex + hintPattern.length(), 0);
		}
		
		return prepared;
	}
}
