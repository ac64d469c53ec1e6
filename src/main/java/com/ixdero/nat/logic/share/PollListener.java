/*
 * Poll callbacks: a closed poll with its choices and per-key response maps, a show flag, and a
 * precomputed AggregatePollResponse.
 */
package com.ixdero.nat.logic.share;

import java.util.List;
import java.util.Map;

public interface PollListener {

    public void shareStreamPushClosedPoll(int id, int type, String name, List<String> choices, Map<Integer, Map<String, String>> responses, String slideID) throws Exception;

    public void shareStreamShowResponses(int id, boolean show) throws Exception;

    public void shareStreamAggregatePollResponse(int id, AggregatePollResponse response) throws Exception;
}
