/*
 * Checks that SharedKeyValues pointed at a provider package that is not installed still answers a
 * read through its callback, with a null value, and that saving and clearing do not throw.
 */
package com.eldatec.libs.shareddata.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedKeyValuesTest {
    @Test
    public void withoutTheProviderAppReadsAnswerNullAndWritesAreDropped() {
        SharedKeyValues values = new SharedKeyValues(RuntimeEnvironment.getApplication(), "com.example.absent");
        List<String> read = new ArrayList<>();
        values.saveValue("coins", "120");
        values.getValue("coins", (key, value) -> read.add(key + "=" + value));
        values.clearValue("coins");
        // The saved 120 is not read back, and the callback runs once.
        assertEquals(List.of("coins=null"), read);
    }
}
