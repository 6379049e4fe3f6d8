/*
 * Guards the app's layouts and resources with Robolectric. The view bindings of four layouts must
 * inflate with no null field, and every R id that resolves must resolve to a resource of the same
 * name, with the total fixed.
 */
package com.fenmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.view.LayoutInflater;

import com.fenmenex.databinding.ActivityMainBinding;
import com.fenmenex.databinding.ActivityRecognitionServiceSettingsBinding;
import com.fenmenex.databinding.ActivityRecognizeBinding;
import com.fenmenex.databinding.VoiceServiceBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    @Test
    public void eachBindingInflatesItsLayoutWithEveryField() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        for (Object binding : new Object[]{ActivityMainBinding.inflate(inflater),
                ActivityRecognitionServiceSettingsBinding.inflate(inflater),
                ActivityRecognizeBinding.inflate(inflater), VoiceServiceBinding.inflate(inflater)}) {
            // A null field means the inflated layout lacks a view that the binding expects.
            for (Field field : binding.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                assertNotNull(field.getName(), field.get(binding));
            }
        }
    }

    @Test
    public void everyResourceReadsBackUnderItsIdInRJava() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                try {
                    String name = resources.getResourceEntryName(field.getInt(null));
                    // Resource names may hold dots, which R turns into underscores, as in style
                    // names.
                    assertEquals(field.getName(), name.replace('.', '_'));
                    found++;
                } catch (Resources.NotFoundException notDefinedHere) {
                    // R.java names more than the code uses.
                }
            }
        }
        // Pins the number of resolvable resources, so adding or removing one means changing this
        // count.
        assertEquals(63, found);
    }
}
