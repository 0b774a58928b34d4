/*
 * Exercises ValidationUtils.validate on ID card numbers. An empty string means the number passed,
 * and any other result is the message to show. A birth date that cannot be parsed at all surfaces
 * as a java.text.ParseException rather than as a message, so callers must handle both outcomes.
 */
package qsbk.app.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidationUtilsTest {

    @Before
    public void setUp() {
        AppServices.init(RuntimeEnvironment.getApplication(), 2, "key", "test");
    }

    @Test
    public void idCardNeedsFormatRealBirthDateAndCheckDigit() throws Exception {
        assertEquals("", ValidationUtils.validate("11010519491231002X"));
        assertEquals("", ValidationUtils.validate("11010519491231002x"));
        // The 15-character form is accepted as well as the 18-character one, while a 16-character
        // number gets the length message instead.
        assertEquals("", ValidationUtils.validate("110105491231002"));
        // The same digits as the passing number except the last one, so only the final check digit
        // makes it fail.
        assertEquals("The ID card number is not valid", ValidationUtils.validate("110105194912310021"));
        assertEquals("The birth date in the ID card number is wrong", ValidationUtils.validate("110105209912310020"));
        // Month 13 in the birth-date digits makes validate throw instead of returning the birth
        // date message.
        assertThrows(java.text.ParseException.class, () -> ValidationUtils.validate("110105194913310020"));
        assertEquals("The ID card number must have 15 or 18 characters", ValidationUtils.validate("1101051949123100"));
    }
}
