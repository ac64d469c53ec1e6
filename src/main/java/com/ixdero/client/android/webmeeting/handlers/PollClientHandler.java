/*
 * Builds client-side poll state from the server's poll messages, keyed by poll id, and mirrors it
 * to the poll view and the share listener. Each Poll record holds the latest definition, the
 * latest per-choice counts and a display mode. Show and hide messages change the mode and refresh
 * the view. update() sends the poll and synthesized responses to the listener once the poll has
 * left Default mode. The state lives in closures made per register() call, so each registration
 * has its own map.
 */
package com.ixdero.client.android.webmeeting.handlers;

import com.ixdero.client.android.webmeeting.ui.UserInterface;
import com.ixdero.messaging.MessageHandler;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.nat.logic.share.AggregatePollResponse;
import com.ixdero.nat.logic.share.ShareListener;
import com.ixdero.protocol.client.PollClient;
import com.ixdero.protocol.shared.Poll.AddOrUpdatePoll;
import com.ixdero.protocol.shared.Poll.HidePollResults;
import com.ixdero.protocol.shared.Poll.ShowPoll;
import com.ixdero.protocol.shared.Poll.ShowPollResults;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import static com.ixdero.shared.xmlrpc.Poll.TYPE_FREE_TEXT;
import static com.ixdero.shared.xmlrpc.Poll.TYPE_MULTIPLE_ANSWER;
import static com.ixdero.shared.xmlrpc.Poll.TYPE_MULTIPLE_CHOICE;
import static com.ixdero.shared.xmlrpc.Poll.TYPE_PRIORITY;

public class PollClientHandler {
	private static final Logger log = Logger.getLogger("PollClientHandler");

	/**
	 * Maps the protocol poll type to the shared integer constant. Any type not listed throws
	 * RuntimeException.
	 */
	private static int type(AddOrUpdatePoll.Type type) {
		int i;
		switch (type) {
		case MULTIPLE_ANSWER:
			i = TYPE_MULTIPLE_ANSWER;
			break;
		case MULTIPLE_CHOICE:
			i = TYPE_MULTIPLE_CHOICE;
			break;
		case MULTIPLE_RANKING:
			i = TYPE_PRIORITY;
			break;
		case TEXT:
			i = TYPE_FREE_TEXT;
			break;
		default:
			throw new RuntimeException();
		}
		return i;
	}

	/**
	 * Rebuilds individual responses from per-choice totals, since AggregatePollResponse takes
	 * responses one at a time.
	 */
	private static AggregatePollResponse aggregate(Poll poll) {
		AggregatePollResponse aggregate = new AggregatePollResponse(type(poll.update.getType()),
				poll.update.getChoicesList());
		// One map per responder, where a choice is "true" while its remaining count is positive.
		// Example: choices A and B with counts [2,1] and 3 responders give {A:true,B:true},
		// {A:true,B:false}, {A:false,B:false}. Post-decrement pushes counts below zero, which
		// still reads "false".
		if (poll.update.getType() == AddOrUpdatePoll.Type.MULTIPLE_ANSWER) {
			int[] counts = new int[poll.update.getChoicesCount()];
			for (int i = 0; i < counts.length; i++) {
				counts[i] = count(poll, i);
			}
			for (int j = 0; j < poll.results.getResponderCount(); j++) {
				Map<String, String> map = new HashMap<String, String>(counts.length);
				for (int i = 0; i < counts.length; i++) {
					map.put(poll.update.getChoices(i), counts[i]-- > 0 ? "true" : "false");
				}
				aggregate.addResponse(map);
			}
		} else {
			// Each choice adds count copies of one map from choice to itself. For example, counts
			// [3,0] add three responses for the first choice and none for the second.
			for (int i = 0; i < poll.update.getChoicesCount(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				String choice = poll.update.getChoices(i);
				map.put(choice, choice);
				for (int j = 0; j < count(poll, i); j++) {
					aggregate.addResponse(map);
				}
			}
		}

		return aggregate;
	}

	/**
	 * A choice added by a later update has no count yet and counts as zero.
	 */
	private static int count(Poll poll, int choice) {
		return choice < poll.results.getCountsCount() ? poll.results.getCounts(choice) : 0;
	}

	private static void update(ShareListener listener, Poll poll) throws Exception {
		// Default means the poll has not been shown yet, so nothing goes to the listener. Poll ids
		// are parsed as int, and a non-numeric id throws NumberFormatException.
		if (poll.mode != Mode.Default) {
			listener.shareStreamPushClosedPoll(Integer.parseInt(poll.update.getPoll()),
					type(poll.update.getType()), poll.update.getText(), poll.update
							.getChoicesList(), Collections.<Integer, Map<String, String>> emptyMap(), "");
			listener.shareStreamAggregatePollResponse(Integer.parseInt(poll.update.getPoll()),
					aggregate(poll));
			listener
					.shareStreamShowResponses(Integer.parseInt(poll.update.getPoll()), poll.update
							.getShowResults());
		}
	}

	public static void register(final UserInterface.PollView view, final ShareListener listener,
			MessageHandler handler) {
		final Map<String, Poll> polls = new HashMap<String, Poll>();
		// A one-element array, so the anonymous receivers can share and reassign the current poll.
		final Poll[] currentPoll = new Poll[1];

		handler.register(new MessageReceiver<AddOrUpdatePoll>() {
			@Override
			public void receiveMessage(AddOrUpdatePoll message) throws Exception {
				log.info("got AddOrUpdatePoll");
				Poll poll = polls.get(message.getPoll());
				if (poll == null) {
					polls.put(message.getPoll(), poll = new Poll(message));
				} else {
					// A repeated update replaces only the definition and keeps the poll's mode and
					// results.
					poll.update = message;
				}
				update(listener, poll);
			}
		}, AddOrUpdatePoll.class);

		handler.register(new MessageReceiver<ShowPoll>() {
			@Override
			public void receiveMessage(ShowPoll message) throws Exception {
				log.info("got ShowPoll");
				Poll poll = polls.get(message.getPoll());
				// The view is refreshed and shown again only when switching poll or entering
				// ShowPoll mode. A repeated ShowPoll for the shown poll leaves the view alone.
				if (currentPoll[0] != poll || poll.mode != Mode.ShowPoll) {
					currentPoll[0] = poll;
					poll.mode = Mode.ShowPoll;
					view.update(poll.update, poll.results);
					view.showPoll();
				}
				update(listener, poll);
			}
		}, ShowPoll.class);

		handler.register(new MessageReceiver<ShowPollResults>() {
			@Override
			public void receiveMessage(ShowPollResults message) throws Exception {
				log.info("got ShowPollResults");
				Poll poll = polls.get(message.getPoll());
				// Each results message makes its poll current and refreshes the view.
				currentPoll[0] = poll;
				poll.mode = Mode.ShowResults;
				view.update(poll.update, poll.results);
				view.showResults();
				update(listener, poll);
			}
		}, ShowPollResults.class);

		handler.register(new MessageReceiver<HidePollResults>() {
			@Override
			public void receiveMessage(HidePollResults message) throws Exception {
				log.info("got HidePollResults");
				Poll poll = polls.get(message.getPoll());
				currentPoll[0] = poll;
				poll.mode = Mode.HideResults;
				view.update(poll.update, poll.results);
				view.hideResults();
				update(listener, poll);
			}
		}, HidePollResults.class);

		handler.register(new MessageReceiver<PollClient.AggregateResponse>() {
			@Override
			public void receiveMessage(PollClient.AggregateResponse message) throws Exception {
				log.info("got AggregateResponse");
				Poll poll = polls.get(message.getPoll());
				poll.results = message;
				// Only the current poll refreshes the view, but the listener gets the new
				// aggregate for every known poll, even one still in Default mode.
				if (poll == currentPoll[0]) {
					view.update(poll.update, poll.results);
					if (poll.mode == Mode.ShowResults) {
						view.showResults();
					}
				}
				listener.shareStreamAggregatePollResponse(Integer.parseInt(poll.update.getPoll()),
						aggregate(poll));
			}
		}, PollClient.AggregateResponse.class);
	}

	private enum Mode {
		/**
		 * Default is the mode of a poll that has been received but not yet shown.
		 */
		Default, ShowPoll, ShowResults, HideResults;
	}

	private static class Poll {
		public Mode mode = Mode.Default;
		public AddOrUpdatePoll update;
		public PollClient.AggregateResponse results;

		public Poll(AddOrUpdatePoll update) {
			this.update = update;
			// Seeds one zero count per choice and no responders, so the view and aggregate() work
			// before any AggregateResponse arrives.
			PollClient.AggregateResponse.Builder builder = PollClient.AggregateResponse.newBuilder().setPoll(update.getPoll())
					.setResponderCount(0);
			for (int i = 0; i < update.getChoicesCount(); i++) {
				builder.addCounts(0);
			}
			this.results = builder.build();
		}
	}
}
