/*
 * Shows poll state inside one root ViewGroup, whose single child is swapped by replaceView. update
 * only stores the poll and the aggregate results; showResults reads them, so update must come
 * first. Multiple-choice and multiple-answer polls get a bar chart on white. Every other case,
 * including showPoll and hideResults, gets a not-supported message on the dark branded background,
 * worded by the current mode.
 */
package com.ixdero.client.android.webmeeting.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdero.client.android.library.R;
import com.ixdero.messaging.MessageSender;
import com.ixdero.protocol.client.PollClient;
import com.ixdero.protocol.shared.Poll;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollViewContainer implements UserInterface.PollView {
	
	static Logger log = LoggerFactory.getLogger(PollViewContainer.class);
	

	private LayoutInflater inflater;
	private View shareView;
	private ViewGroup pollView;
	private final UserInterface ui;
	private final Callable<String> user;
	private final MessageSender sender;
	/**
	 * Mode only decides the wording in showClosedUnsupported: ShowPoll gives the participation
	 * message, and both other modes give the results message.
	 */
	private enum Mode {ShowPoll, ShowResults, HideResults};
	private Mode mode = Mode.ShowPoll;
	private Poll.AddOrUpdatePoll poll;
    private PollClient.AggregateResponse results;
    
    PollResultsChart prc;
	
	public PollViewContainer(final UserInterface ui, Callable<String> user, 
			MessageSender sender, UserInterface.ShareView shareView) {
		this.ui = ui;
		this.user = user;
		this.sender = sender;
		inflater = LayoutInflater.from(ui.getUIContext());
		// The cast requires the AndroidShareView implementation; any other ShareView throws
		// ClassCastException here.
		this.shareView = (AndroidShareView)shareView;

		pollView = (ViewGroup) inflater.inflate(R.layout.pollview_poll, null);

		// Builds the placeholder at once, so getView returns a populated root before any poll
		// arrives; mode is ShowPoll at this point.
		showClosedUnsupported();

	}
	
	public void showClosedUnsupported() {
		View view = inflater.inflate(R.layout.pollview_closed_unsupported, null);
		
		TextView message = (TextView)view.findViewById(R.id.message);

		if (mode == Mode.ShowPoll)
			message.setText(R.string.poll_participation_not_supported);
		else 
			message.setText(R.string.poll_results_not_supported);

		pollView.setBackgroundColor(ui.getUIContext().getResources().getColor(R.color.branded_dark_background));
		replaceView(view);
		ui.updateView();
	}
	
	/**
	 * Copies the choice texts in order, so index i lines up with count i from results.
	 */
	private static String[] choices(Poll.AddOrUpdatePoll poll) {
		String[] choices = new String[poll.getChoicesCount()];
		for (int i = 0; i < choices.length; i++) {
			choices[i] = poll.getChoices(i);
		}
		return choices;
	}
	
	private static int[] results(PollClient.AggregateResponse aggregateResponse) {
		int[] results = new int[aggregateResponse.getCountsCount()];
		for (int i = 0; i < results.length; i++) {
			results[i] = aggregateResponse.getCounts(i);
		}
		return results;
	}
	

	/*
	 * PollView Interface Methods
	 * --------------------------
	 */
	
	@Override
	public void update(Poll.AddOrUpdatePoll poll,
			PollClient.AggregateResponse results) {
		this.poll = poll;
    	this.results = results;		
	}

	@Override
	public void showPoll() {
		mode = Mode.ShowPoll;
		showClosedUnsupported();
	}
  
  

	@Override
	public View getView() {
		return pollView;
	}
	
	
	/**
  	 * Show the poll results.
  	 */

	@Override
	public void showResults()
	{
		mode = Mode.ShowResults;
        log.info("Showing Poll Results");
        // The anonymous chart is built once with the no-argument constructor and creates no view;
        // it only serves as the outer instance that MultipleChoiceResults needs.
        if (prc == null)
        	prc = new PollResultsChart(){};
        
        final PollResultsChart prc_specific;

        int[] responseCounts = results(results);
        String[] choiceNames = choices(poll);
        
        View view = inflater.inflate(R.layout.poll_results, null);
        LinearLayout pollResultsView = (LinearLayout)view.findViewById(R.id.pollResults);
        TextView pollTitle = (TextView)view.findViewById(R.id.pollTitle);
        pollTitle.setText(poll.getText());
        switch(poll.getType()){
        case MULTIPLE_CHOICE:
        case MULTIPLE_ANSWER:
        	// A new chart is built on every call, with percentages based on the responder count
        	// carried in results.
        	prc_specific = prc.new MultipleChoiceResults(ui.getUIContext(), choiceNames, responseCounts, results.getResponderCount());
      	  	pollResultsView.addView(prc_specific.getView());
      	  //XXX figure out better way to do this
      	  	pollView.setBackgroundColor(Color.WHITE);
      	  	replaceView(view);
      	  	ui.updateView();
      	  	break;
      	//XXX do other cases    
        default:
        	log.error("Unknown poll type " + poll.getType());
        	// Mode is still ShowResults here, so the message says results are not supported.
        	showClosedUnsupported();
        	break;
        }

	}

	@Override
	public void hideResults() {
		mode = Mode.HideResults;
		showClosedUnsupported();
	}
	
	
	
	//
	// private helpers
	//
    
    private void replaceView(View view) {
    	// Removing first keeps the root at exactly one child.
    	pollView.removeAllViews();
    	pollView.addView(view);
    }
}
