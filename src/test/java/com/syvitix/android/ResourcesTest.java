/*
 * Checks through reflection that each int field of the nested R classes, when the resource table
 * resolves its name under the same type, has the id the table returns. styleable is skipped
 * because its ints are attribute indices. More than 500 matches are required so a mostly failed
 * lookup can't pass, and app_name must resolve back to its full name.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyWrittenResourceSitsAtItsRId() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            if (type.getSimpleName().equals("styleable")) continue;
            for (Field f : type.getFields()) {
                if (f.getType() != int.class) continue;
                int id = res.getIdentifier(f.getName(), type.getSimpleName(), "com.syvitix.android");
                // Names the resource table doesn't know give 0 and are skipped rather than failed.
                if (id == 0) continue;
                assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
                checked++;
            }
        }
        assertTrue(checked > 500);
        assertEquals("com.syvitix.android:string/app_name", res.getResourceName(R.string.app_name));
    }
}
