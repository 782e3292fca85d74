/*
 * Checks ModelTaskLock over the distributed lock. Two handles for the same model exclude each
 * other, and a lock keyed by getMOPLockKey for one model id blocks that model's handle. Empty
 * arguments are refused.
 */
package kd.macc.faf.lock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.macc.faf.helper.DLockHelper;

class ModelTaskLockTest {

    @Test
    void heldModelLockRefusesSecondUntilUnlocked() {
        ModelTaskLock first = ModelTaskLock.create("pa_m1_d", 1L);
        ModelTaskLock second = ModelTaskLock.create("pa_m1_d", 1L);
        assertTrue(first.tryLock(100));
        // existsLock also sees a lock held through another handle.
        assertTrue(second.existsLock());
        assertFalse(second.tryLock(50));
        first.unlock();
        assertFalse(second.existsLock());
        assertTrue(second.tryLock(50));
        second.unlock();
    }

    @Test
    void orgPeriodLockOfTheModelBlocksOnlyThatModel() {
        DLock mop = DLock.create(DLockHelper.getMOPLockKey(12L, 100L, 200L));
        assertTrue(mop.tryLock(50));
        try {
            ModelTaskLock model12 = ModelTaskLock.create("pa_m12_d", 12L);
            assertTrue(model12.existsLock());
            assertFalse(model12.tryLock(50));
            // The model lock itself is free; existsLock was true only because of the getMOPLockKey
            // lock.
            assertFalse(DLockHelper.existsMLock("pa_m12_d"));

            // Id 123 and table pa_m123_d begin with 12 and pa_m12_d, yet the lock of model 12 does
            // not block them.
            ModelTaskLock model123 = ModelTaskLock.create("pa_m123_d", 123L);
            assertFalse(model123.existsLock());
            assertTrue(model123.tryLock(50));
            model123.unlock();
        } finally {
            mop.unlock();
        }
    }

    @Test
    void emptyArgumentsAreRefused() {
        // An empty table name and a null model id both throw.
        assertThrows(KDBizException.class, () -> ModelTaskLock.create("", 1L));
        assertThrows(KDBizException.class, () -> ModelTaskLock.create("pa_m1_d", null));
    }
}
