/*
 * Checks InboxModel, where each call returns a model with pages loaded or appended, items marked
 * read or removed, or the phase after a failure. When nothing changes, the call returns the same
 * instance. The unread count is held by the model and adjusted as items are read or removed, and
 * existing rows survive failures and reloads.
 */
package com.talsatix.shared.notify

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class InboxModelTest {
    /**
     * Every item shares one timestamp; only id and read differ.
     */
    private fun item(id: String, read: Boolean = false) = InboxItem(id, "t", "title $id", "m", null, read, 1L)

    @Test
    fun `J40 inbox loaded, appended, marked read, offline`() {
        val full = InboxPage((1..20).map { item("a$it") }, 20)
        // Unread starts at 3, given directly rather than counted from the page.
        var m = InboxModel(unread = 3).loaded(full)
        assertEquals(InboxPhase.READY, m.phase)
        assertTrue(m.hasMore)
        // The repeated a1 is dropped, so only b1 is added, giving 21, and after this page hasMore
        // is false.
        m = m.appended(InboxPage(listOf(item("a1"), item("b1", read = true)), 2))
        assertEquals(21, m.items.size)
        assertFalse(m.hasMore)
        m = m.markedRead("a2")
        assertEquals(2, m.unread)
        // Marking an already read or an unknown id returns the same instance.
        assertSame(m, m.markedRead("a2"))
        assertSame(m, m.markedRead("nope"))
        // Removing an unread item lowers the count; removing the read b1 leaves it unchanged.
        assertEquals(1, m.removed("a3").unread)
        assertEquals(2, m.removed("b1").unread)
        // On a model with no rows, a failure sets OFFLINE or ERROR according to the flag.
        assertEquals(InboxPhase.OFFLINE, InboxModel().failed(offline = true).phase)
        assertEquals(InboxPhase.ERROR, InboxModel().failed(offline = false).phase)
    }

    @Test
    fun `a failure or reload over rows keeps them`() {
        // The duplicated x is kept once.
        val m = InboxModel().loaded(InboxPage(listOf(item("x"), item("x")), 2))
        assertEquals(1, m.items.size)
        // With rows present, a failure or a new load returns the same model, so the rows are kept.
        assertSame(m, m.failed(offline = true))
        assertSame(m, m.loading())
        assertTrue(m.moreFailed().moreFailed)
        // allRead zeroes the count and clears hasUnread.
        assertEquals(0, m.allRead().unread)
        assertFalse(m.allRead().hasUnread)
    }
}
