/*
 * Tallies poll responses into per-choice counts kept in a list parallel to the choices, plus a
 * count of responses. addResponse reads each response map according to the poll type fixed at
 * construction and routes each answer through incrementAnswer, which rejects any answer not in the
 * choice list.
 */
package com.ixdero.nat.logic.share;

import com.ixdero.shared.xmlrpc.Poll;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class AggregatePollResponse {

    private static final Logger log = Logger.getLogger("AggregatePollResponse");
    private int total;
    private List<String> pollAnswers;
    private List<Integer> answerFrequencies;
    private final int pollType;

    public AggregatePollResponse(int pollType, List<String> choices) {

        // The caller's list reference is kept, not copied, so index i in both lists refers to the
        // same choice.
        pollAnswers = choices;

        answerFrequencies = new ArrayList<Integer>(choices.size());

        for (Object v : choices) {
            answerFrequencies.add(0);
        }

        this.pollType = pollType;
    }

    @Override
    public String toString() {
        return "[ansers: " + pollAnswers + ", answerFrequencies: " + answerFrequencies + ", total: " + total + "]";
    }

    public void addResponse(Map<String, String> response) {
        // Counted before the type switch, so responses of unknown poll types still raise the
        // total.
        total++;//Increment the number of responses == number of users responding

        switch (pollType) {

            case Poll.TYPE_MULTIPLE_CHOICE:
            case Poll.TYPE_OPINION:
                // one answer per response
                String o = response.values().iterator().next();
                incrementAnswer(o);
                break;

            case Poll.TYPE_MULTIPLE_ANSWER:
                // every choice marked "true" counts
                for (String choice : pollAnswers) {
                    // Choices are looked up as keys: with choices [A, B] and the response {A=true,
                    // B=false}, only A gains one.
                    if ("true".equals(response.get(choice))) {
                        incrementAnswer(choice);
                    }
                }
                break;

            default:
                break;
        }
    }

    private void incrementAnswer(String answer) {

        // indexOf matches by equals and returns the first hit, so a duplicated choice only counts
        // at its first position.
        int index = pollAnswers.indexOf(answer);

        if (index < 0) {
            log.severe("could not find answer: " + answer);
            log.warning("pollAnswers map: " + pollAnswers);
            throw new RuntimeException("corrupt aggregate poll response");
        }

        int frequency = answerFrequencies.get(index);

        frequency++;
        answerFrequencies.set(index, frequency);

    }

    public int getTotal() {
        return this.total;
    }

    public int getNumberOfAnswers() {
        return pollAnswers.size();
    }

    public String getAnswer(int index) {
        return pollAnswers.get(index);
    }

    public int getFrequency(int index) {
        return answerFrequencies.get(index);
    }
}
