/*
 * Tests the Reflection helpers against the nested Hidden class, reached by its name or by its
 * Class object: reading and writing private fields, calling private methods and constructors, and
 * resolving classes. The last test sorts the failures: class lookups give null, the try-invoke
 * form reports invokeSucceeded false, and the other helpers throw a RuntimeException whose message
 * is exactly "Unexpected reflection error".
 */
package com.evranix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hidden classes, fields, methods and constructors, and how each call fails. */
@RunWith(RobolectricTestRunner.class)
public class ReflectionTest {
    /**
     * getName on a nested class gives the binary name ending in "$Hidden", which the by-name
     * lookups need; the simple name "Hidden" resolves to null.
     */
    private static final String HIDDEN = Hidden.class.getName();

    public static class Hidden {
        private static String sName = "hidden";
        private int mValue = 1;

        public Hidden() {
        }

        /**
         * Takes Integer rather than int, so the lookup must pass Integer.class to match this
         * constructor.
         */
        public Hidden(Integer value) {
            mValue = value;
        }

        private Hidden(String unused) {
        }

        /**
         * Reached with a null target because it is static: 21 gives 42 by class name and 4 gives 8
         * by Class object.
         */
        private static int twice(int value) {
            return 2 * value;
        }

        private void clear() {
            mValue = 0;
        }

        /**
         * The exception thrown inside counts as a failed call: the try form returns
         * invokeSucceeded false and the other form throws the generic error.
         */
        private static void fail() {
            throw new IllegalStateException("failed inside");
        }
    }

    /**
     * fail() throws an AssertionError, which is not a RuntimeException, so it escapes this catch
     * and fails the test when the call does not throw; any RuntimeException must carry exactly
     * this message.
     */
    private static void assertThrows(Runnable call) {
        try {
            call.run();
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Unexpected reflection error", expected.getMessage());
        }
    }

    @Test
    public void hiddenStaticMembersAreReachedByName() {
        assertEquals("hidden", Reflection.getStaticFieldFromHiddenClass(HIDDEN, "sName"));
        assertEquals("hidden", Reflection.getInAccessibleStaticField(Hidden.class, "sName"));
        assertEquals(Integer.valueOf(42),
                Reflection.invokeInAccesibleMethodInHiddenClass(HIDDEN, "twice", new Class[] { int.class }, 21));
        assertSame(Hidden.class, Reflection.getClass(HIDDEN));
        // An unknown class name gives null here, whereas callConstructorInHiddenClass throws on
        // one.
        assertNull(Reflection.getClass("com.evranix.NoSuchClass"));
        assertSame(Hidden.class, Reflection.getInAccessibleClass(ReflectionTest.class, HIDDEN));
        assertNull(Reflection.getInAccessibleClass(ReflectionTest.class, "Hidden"));
    }

    @Test
    public void instanceMembersAndConstructors() {
        Hidden hidden = Reflection.callConstructorInHiddenClass(HIDDEN, new Class[] { Integer.class }, 7);
        assertEquals(Integer.valueOf(7), Reflection.getInAccessibleField(Hidden.class, hidden, "mValue"));
        // Writing 9 through reflection is visible in the field at once; writing a String into the
        // int field throws instead.
        Reflection.setInAccessibleField(Hidden.class, hidden, "mValue", 9);
        assertEquals(9, hidden.mValue);

        // clear returns void, so the call succeeds with a null returnValue and sets mValue to 0.
        Reflection.MethodInvocationResult<Object> result =
                Reflection.tryInvokeInAccesibleMethod(Hidden.class, hidden, "clear", new Class[0]);
        assertTrue(result.invokeSucceeded);
        assertNull(result.returnValue);
        assertEquals(0, hidden.mValue);
        assertEquals(Integer.valueOf(8),
                Reflection.invokeInAccesibleMethod(Hidden.class, null, "twice", new Class[] { int.class }, 4));
    }

    @Test
    public void missingMembersThrowOrAreLoggedAsDocumented() {
        // A missing method is reported through invokeSucceeded false rather than thrown, unlike
        // invokeInAccesibleMethod below.
        Reflection.MethodInvocationResult<Object> result =
                Reflection.tryInvokeInAccesibleMethod(Hidden.class, null, "missing", new Class[0]);
        assertFalse(result.invokeSucceeded);
        assertFalse(Reflection.tryInvokeInAccesibleMethod(Hidden.class, null, "fail", new Class[0]).invokeSucceeded);

        assertThrows(() -> Reflection.invokeInAccesibleMethod(Hidden.class, null, "missing", new Class[0]));
        assertThrows(() -> Reflection.invokeInAccesibleMethod(Hidden.class, null, "fail", new Class[0]));
        assertThrows(() -> Reflection.getInAccessibleStaticField(Hidden.class, "missing"));
        assertThrows(() -> Reflection.setInAccessibleField(Hidden.class, new Hidden(), "mValue", "text"));
        assertThrows(() -> Reflection.getStaticFieldFromHiddenClass(HIDDEN, "missing"));
        assertThrows(() -> Reflection.invokeInAccesibleMethodInHiddenClass("com.evranix.NoSuchClass", "twice",
                new Class[] { int.class }, 1));
        assertThrows(() -> Reflection.callConstructorInHiddenClass("com.evranix.NoSuchClass", new Class[0]));
        assertThrows(() -> Reflection.callHiddenConstructor(Hidden.class, new Class[] { String.class }, "x"));
    }
}
