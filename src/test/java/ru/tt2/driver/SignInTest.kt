/*
 * Checks sign-in by phone on a first start with no saved driver id. A known number typed into the
 * sign-in dialog saves the phone in the form "+79270000001" (from "8 927 000-00-01") and driver 7,
 * then loads the feed. An unknown number brings a refusal dialog whose retry leads back to the
 * form.
 */
package ru.tt2.driver

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {
    private fun typePhone(number: String) {
        assertEquals("Вход водителя", dialogTexts().first())
        // The sign-in dialog's first EditText is the phone field.
        val input = views(dialog().window!!.decorView).filterIsInstance<EditText>().first()
        input.setText(number)
        clickInDialog("Войти")
    }

    @Test
    fun firstStartSignsInByPhoneAndLoadsTheFeed() {
        val activity = launch(eid = 0)
        typePhone("8 927 000-00-01")
        await("the feed") { "Взять заказ" in screen(activity) }
        assertEquals("+79270000001", Prefs.phone(app))
        assertEquals(7, Prefs.executorId(app))
        assertEquals("Здравствуйте, Иван", activity.status.text)
    }

    @Test
    fun unknownNumberIsRefusedAndAskedAgain() {
        launch(eid = 0)
        typePhone("8 927 555-55-55")
        await("the refusal") { dialogTexts().firstOrNull() == "Не вошли" }
        clickInDialog("Повторить")
        assertEquals("Вход водителя", dialogTexts().first())
        // A refused number leaves the driver id at 0, that is, none saved.
        assertEquals(0, Prefs.executorId(app))
    }
}
