package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.transport.NonceException;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class NonceManager {
    private static final String TAG = "NonceManager";
    protected static final int MAX_NONCE_ENTRIES = 256;
    private static final int MAX_NONCE_TTL = 2102400;

    protected Map<String, SortedSet<Nonce>> creatorNonceTable = new HashMap<String, SortedSet<Nonce>>();
    protected Map<String, SortedSet<Nonce>> receiverNonceTable = new HashMap<String, SortedSet<Nonce>>();

    public synchronized void checkNonce(String id, boolean fromLocalSecret,
            long nonce) throws NonceException {
        Nonce checkNonce = new Nonce(nonce);

        // Choose the nonce table depending on whether this nonce was generated
        // by the remote or local process
        Map<String, SortedSet<Nonce>> nonceTable;
        if (fromLocalSecret) {
            if (checkNonce.increment >= 0) {
                createAndThrowNonceException("Invalid positive increment from local created secret: "
                        + checkNonce.increment);
            }
            nonceTable = receiverNonceTable;
        } else {
            if (checkNonce.increment <= 0) {
                createAndThrowNonceException("Invalid negative increment from remote created secret: "
                        + checkNonce.increment);
            }
            nonceTable = creatorNonceTable;
        }

        SortedSet<Nonce> nonceList = nonceTable.get(id);
        if (nonceList == null) {
            nonceList = new TreeSet<NonceManager.Nonce>();
        }

        // If this is the first nonce in the table for the given id, then there
        // are no other checks to make.
        if (nonceList.size() != 0) {
            // Grab the extremes from the sorted list
            Nonce newestNonce = nonceList.last();
            Nonce oldestNonce = nonceList.first();

            // Throw an error if the nonce is too far beyond the newest nonce on
            // the list.
            if ((newestNonce.approxTime + MAX_NONCE_TTL) < checkNonce.approxTime) {
                createAndThrowNonceException("Nonce too far beyond newest nonce");
            }

            // Throw an error if the time of the given nonce was before the
            // oldest one possible.
            if (oldestNonce.approxTime > checkNonce.approxTime) {
                createAndThrowNonceException("Nonce too old");
            }

            Nonce prevIncrement = null;

            // Check and see if we can find the nonce exactly, newest first.
            // If this is a new nonce, then find the most recent prior nonce.
            // The local device checks its tokens in the table that made their
            // nonces, so each one is found there.
            if (newestNonce.compareTo(checkNonce) >= 0 && !WhisperLinkUtil.isLocalDevice(id)) {
                for (Nonce oldNonce : ((TreeSet<Nonce>) nonceList).descendingSet()) {
                    if (oldNonce.equals(checkNonce)) {
                        createAndThrowNonceException("Nonce was used before!",
                                NonceException.BAD_NONCE_ATTEMPTED_BREACH);
                    } else if (oldNonce.compareTo(checkNonce) < 0) {
                        prevIncrement = oldNonce;
                        break;
                    }

                    // Check the increment ordering against this older nonce
                    if (compareIncrements(fromLocalSecret, oldNonce.increment,
                            checkNonce.increment)) {
                        createAndThrowNonceException("Nonce increment broken");
                    }
                }
            }

            // If within the time range of the table and there isn't an exact
            // match
            // for this nonce, then, it should have the next increment.
            if (prevIncrement != null
                    && compareIncrements(fromLocalSecret, checkNonce.increment,
                            prevIncrement.increment)) {
                createAndThrowNonceException("Nonce not incremental");
            }

            // Remove the nonces whose time is more than the TTL before the
            // given nonce.
            if ((oldestNonce.approxTime + MAX_NONCE_TTL) < checkNonce.approxTime) {
                Iterator<Nonce> removeNonceIterator = nonceList.iterator();
                while (removeNonceIterator.hasNext()) {
                    Nonce removeNonce = removeNonceIterator.next();

                    if ((removeNonce.approxTime + MAX_NONCE_TTL) < checkNonce.approxTime) {
                        removeNonceIterator.remove();
                    }
                }
            }

            // If we are adding a nonce to a full table, then delete the
            // nonces sharing the oldest time
            oldestNonce = nonceList.first();
            if (nonceList.size() >= MAX_NONCE_ENTRIES) {
                // If the oldest time equals the given nonce's time, then
                // complain, otherwise remove the oldest-nonces
                if (oldestNonce.approxTime == checkNonce.approxTime) {
                    createAndThrowNonceException("Table full of nonces with same time values",
                            NonceException.BAD_NONCE_FATAL);
                } else {
                    Iterator<Nonce> removeNonceIterator = nonceList.iterator();
                    while (removeNonceIterator.hasNext()) {
                        Nonce removeNonce = removeNonceIterator.next();

                        if (removeNonce.approxTime == oldestNonce.approxTime) {
                            removeNonceIterator.remove();
                        }
                    }
                }
            }
        }

        // All checks passed - add this nonce to the list
        nonceList.add(checkNonce);
        nonceTable.put(id, nonceList);
    }

    public synchronized long createNonce(String objectId,
            boolean useLocalSecret) throws NonceException {
        Map<String, SortedSet<Nonce>> nonceTable;
        if (useLocalSecret) {
            nonceTable = creatorNonceTable;
        } else {
            nonceTable = receiverNonceTable;
        }

        // The nonceList is sorted with the largest nonce last
        SortedSet<Nonce> nonceList = nonceTable.get(objectId);
        if (nonceList == null) {
            nonceList = new TreeSet<NonceManager.Nonce>();
        }
        Nonce nonce;

        // Create a new incremental nonce for the remote process to give back to
        // us.
        if (nonceList.size() == 0) {
            // Randomize n1 (over the range 0-65535), then shift it by one so
            // it is never zero (positive for local, negative otherwise)
            int n1 = EncryptionUtil.randomGenerator.nextInt(0x10000);

            int inc;
            if (useLocalSecret) {
                inc = n1 + 1;
            } else {
                inc = -n1 - 1;
            }

            nonce = new Nonce(inc, System.currentTimeMillis());
        } else {
            // Create a new nonce with the proper increment and the current
            // time.
            Nonce prevNonce = nonceList.last();

            int newIncrement = prevNonce.increment;
            if (useLocalSecret) {
                newIncrement++;
            } else {
                newIncrement--;
            }

            nonce = new Nonce(newIncrement, System.currentTimeMillis());

            if (nonce.compareTo(prevNonce) < 0) {
                throw new NonceException(
                        "Attempted to create a nonce that was smaller than largest previous nonce");
            }
        }

        nonceList.add(nonce);
        nonceTable.put(objectId, nonceList);

        return nonce.serializeNonce();
    }

    public synchronized void removeNonces(String objectId) {
        creatorNonceTable.remove(objectId);
        receiverNonceTable.remove(objectId);
    }

    private void createAndThrowNonceException(String msg)
            throws NonceException {
        createAndThrowNonceException(msg, NonceException.BAD_NONCE_WARNING);
    }

    private void createAndThrowNonceException(String msg, int level)
            throws NonceException {
        NonceException ne = new NonceException(msg, level);
        if (ne.getErrorLevel() > 0) {
            Log.error(TAG, "Hacking attempt detected!");
        }
        throw ne;
    }

    private boolean compareIncrements(boolean fromLocalSecret, int newInc,
            int oldInc) {
        boolean incOk = true;
        if (fromLocalSecret) {
            if (newInc < oldInc) {
                incOk = false;
            }
        } else {
            if (oldInc < newInc) {
                incOk = false;
            }
        }
        return incOk;
    }

    class Nonce implements Comparable<Nonce> {
        // Value used to break apart unsigned long
        private static final int SHIFT_BITS = 32;

        protected final int increment;
        protected final int approxTime;

        // Build a nonce from an increment and a time in milliseconds
        public Nonce(int increment, long timeMillis) {
            this.increment = increment;

            // throw away the last 12 bits of the time value and mask so first
            // bit becomes zero.
            this.approxTime = ((int) (timeMillis >>> 12)) & 0x7FFFFFFF;
        }

        // This constructor will completely recreate the nonce as it was
        // originally created using this class
        public Nonce(long nonce) {
            approxTime = ((int) (nonce >>> SHIFT_BITS)) & 0x7FFFFFFF;
            increment = (int) nonce;
        }

        // This can be used to turn a nonce into its raw value used for
        // comparison
        public long serializeNonce() {
            // Time in the high 32 bits, raw bits of the increment in the low
            // 32 bits
            long value = (((long) approxTime) << SHIFT_BITS)
                    | (0x7FFFFFFFL & ((long) increment));
            if (increment < 0) {
                value += (1L << (SHIFT_BITS - 1));
            }
            return value;
        }

        @Override
        public int compareTo(Nonce another) {
            // First compare the times
            if (another.approxTime != approxTime) {
                return approxTime - another.approxTime;
            }

            // For nonces with the same time, compare positive or negative
            // increment accordingly
            if (increment > 0) {
                // If sign is different - something is wrong
                if (another.increment <= 0) {
                    Log.error(TAG, "Comparing increments of different sign!");
                }
                return increment - another.increment;
            } else {
                // If sign is different - something is wrong
                if (another.increment >= 0) {
                    Log.error(TAG, "Comparing increments of different sign!");
                }
                return another.increment - increment;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Nonce) {
                return compareTo((Nonce) obj) == 0;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Integer.valueOf(increment).hashCode()
                    + (31 * Integer.valueOf(approxTime).hashCode());
        }

        @Override
        public String toString() {
            return approxTime + "|" + increment + " ("
                    + serializeNonce() + ")";
        }
    }
}
