/*
 * Subscribes and unsubscribes topics through the TopicManager singleton, then checks the set of
 * topics it reports.
 */
package org.zenlazo.imss.mcdm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TopicManagerTest {

    @Test
    public void keepsTheTopicsThatFcmTakes() throws Exception {
        TokenPathTest.resetSingletons();
        TopicManager topicManager = TopicManager.getInstance(RuntimeEnvironment.getApplication());

        topicManager.subscribeToTopic("news");
        topicManager.subscribeToTopic("offers");
        // A repeated subscribe is expected to leave a single entry, since the result is compared
        // as a set.
        topicManager.subscribeToTopic("news");
        topicManager.unsubscribeFromTopic("offers");
        // Unsubscribing a topic that was never added is expected to change nothing.
        topicManager.unsubscribeFromTopic("never-subscribed");
        // This name has spaces and "!", and the expected result leaves it out.
        topicManager.subscribeToTopic("not a topic!");

        assertEquals(Set.of("news"), topicManager.getSubscribedTopics());
    }
}
