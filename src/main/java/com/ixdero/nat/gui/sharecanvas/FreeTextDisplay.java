/*
 * Display for free-text polls: the question view shows a character-limit caption, and the response
 * view only reports how many people answered, since responses are counted but their text is not
 * stored.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.shared.xmlrpc.Poll;
import com.ixdero.shared.xmlrpc.PollResponse;

import java.util.logging.Logger;

public class FreeTextDisplay extends PollDisplay {
	
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(FreeTextDisplay.class.getName());
	
	private int numberOfResponses = 0;
	
	public FreeTextDisplay(Poll poll,PollCanvas canvas,PollState state) {
		super(poll,canvas,state);
	}

	@Override
	public void renderQuestions() throws Exception {
		// Positions and text heights are fractions of the canvas, as in the other displays.
		float x = 0.06666667F; 
		float y = 0.18343195F;
		
		canvas.drawString("Limit 1000 characters",0.01331361F,new FloatRectangle(x,y,1.0F -2.0F*x,0.053254437F));
		y += 0.053254437F;
		new FloatRectangle(x,y,1.0F -2.0F*x,0.2662722F);
		state.getTextValue();
	}
	
	@Override
	public void renderResponses() throws Exception {
		float x = 0.13777778F;
		float y = 0.18343195F;		
		// Singular wording only for exactly one response; zero reads "0 people have responded".
		String s = (numberOfResponses == 1) ? "1 person has responded" : numberOfResponses +" people have responded";
		canvas.drawString(s,0.015976332F,new FloatRectangle(x,y,1 -x,0.053254437F));
	} 
	
	@Override
	public void addResponse(PollResponse response) throws Exception {
		numberOfResponses++;
	}	
	
}
