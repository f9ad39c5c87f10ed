package ru.tt2.driver

import android.view.LayoutInflater
import android.view.View
import ru.tt2.driver.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedTest : AppTest() {
    @Test
    fun feedShowsTheFreeOrdersAndTheShiftState() {
        val activity = launch()
        // "Взять заказ" is a button on each feed entry, so its appearance means the core's list of
        // free orders has arrived.
        await("the feed") { "Взять заказ" in screen(activity) }
        assertEquals(listOf("Не на линии", "Выйти на линию",
            "350 ₽", "ул. Ленина, 1 → Вокзал", "Взять заказ",
            "520 ₽", "пр. Победы, 40 → Аэропорт", "Взять заказ",
            "280 ₽", "ТЦ Парк → ул. Садовая, 12", "Взять заказ"), screen(activity))
    }

    @Test
    fun emptyFeedOffTheLineAsksToGoOnIt() {
        // Every order is given to driver 8, so the core's list of free orders, which keeps only
        // status "new", comes back empty.
        core.orders.values.forEach { it.put("status", "assigned").put("executor_id", 8) }
        val activity = launch()
        await("the empty feed") { "Выйдите на линию" in screen(activity) }
    }

    @Test
    fun bindingFindsEveryViewOfTheLayout() {
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(app))
        assertEquals(listOf(R.id.status, R.id.shift, R.id.orderCard, R.id.orderText, R.id.action, R.id.nav, R.id.list),
            listOf<View>(binding.status, binding.shift, binding.orderCard, binding.orderText, binding.action, binding.nav,
                binding.list).map { it.id })
        // The status view sits two levels below the root, not directly under it.
        assertEquals(binding.root, binding.status.parent.parent)
    }
}
