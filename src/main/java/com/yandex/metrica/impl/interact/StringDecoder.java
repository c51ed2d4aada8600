/*
 * Turns encoded string constants back into text with an AES-128 key stream. init builds the field
 * tables, S-box, four round lookup tables, round constants and 44 round-key words, resolves five
 * reflected no-argument methods, and stores everything in the static cache together with a
 * stack-frame index from findIndex. decrypt calls init on first use, seeds a four-word state from
 * values read off that stack frame, encrypts the state again for every eight characters and XORs
 * each 32-bit word over two characters. The result therefore depends on the call stack at decode
 * time, and any failure leaves decrypt through rethrow without being wrapped.
 */
package com.yandex.metrica.impl.interact;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Decodes the obfuscated string constants with an AES based key stream.
 */
public class StringDecoder {

    // 0: S-box, 1-4: round tables, 5: round keys, 6: initial state,
    // 7-11: reflected methods, 12: index of the stack frame used as seed
    private static transient Object[] cache;

    /**
     * decrypt calls this while cache is null. cache is assigned before findIndex runs because
     * findIndex reads the reflected methods from cache[7], cache[8], cache[10] and cache[11]; slot
     * 12 is filled afterwards.
     */
    private static final void init() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        final int[] expTable = new int[256];
        final byte[] sbox = new byte[256];
        final int[] t0 = new int[256];
        final int[] t1 = new int[256];
        final int[] t2 = new int[256];
        final int[] t3 = new int[256];
        final int[] rcon = new int[30];
        int value = 1;
        int index;
        int word;
        // Each step multiplies by 3 in the field (x times 2, xored with x), reducing by 283, so
        // the table walks every nonzero byte: 1, 3, 5, 15, and so on, with expTable[255] back at
        // 1.
        for (index = 0; index < 256; index++) {
            expTable[index] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        sbox[0] = 99;
        boolean done = false;
        while (done == false) {
            done = true;
            try {
                // S-box from the multiplicative inverses and the affine transform
                for (index = 0; index < 255; index++) {
                    // expTable[255 - index] is the inverse of expTable[index] because the
                    // exponents add up to 255. Copying the byte into bits 8 to 15 makes the right
                    // shifts act as byte rotations, and the cast keeps only the low byte. sbox[0]
                    // is set separately because 0 has no inverse.
                    word = expTable[255 - index];
                    word |= word << 8;
                    sbox[expTable[index]] = (byte) ((word ^
                            (word >> 4 ^ word >> 5 ^ word >> 6 ^ word >> 7)) ^
                            99);
                }
                // combined SubBytes/MixColumns lookup tables
                for (index = 0; index < 256; index++) {
                    word = sbox[index] & 0xFF;
                    // doubled is the S-box output times 2 in the field, so t0 packs 2s, s, s and
                    // 3s from the low byte to the high byte.
                    int doubled = word << 1 ^ (word >>> 7) * 283;
                    int column = word << 8;
                    int upper = (word ^ doubled) << 24;
                    int temp = word << 16;
                    column = column ^ (upper ^ temp) ^ doubled;
                    column &= 0xFFFFFFFF;
                    t0[index] = column;
                    // Java uses only the low five bits of an int shift count, so a shift by -8
                    // acts as a shift by 24; t1, t2 and t3 are t0 rotated left by 8, 16 and 24
                    // bits.
                    temp = -8;
                    t1[index] = (column << 8 | column >>> temp);
                    temp = -16;
                    t2[index] = (column << 16 | column >>> temp);
                    temp = -24;
                    t3[index] = (column >>> temp | column << 24);
                }
                value = 1;
                // Successive doublings give 1, 2, 4 up to 128, then 27 after the reduction (256
                // xor 283). Only rcon[0] to rcon[9] are read by the key expansion.
                for (index = 0; index < 30; index++) {
                    rcon[index] = value;
                    value = value << 1 ^ (value >>> 7) * 283;
                }
            } catch (Exception e) {
                // the tables are kept as far as they were filled
            }
        }

        byte[] key = new byte[16];
        byte[] keyData = new byte[]{};
        byte[] keyOrder = new byte[]{};

        // the key bytes are picked from keyData in a scrambled order
        done = false;
        while (done == false) {
            try {
                key[0] = keyData[keyOrder[147] & 0xFF];
                key[1] = keyData[keyOrder[107] & 0xFF];
                key[2] = keyData[keyOrder[55] & 0xFF];
                key[3] = keyData[keyOrder[29] & 0xFF];
                key[4] = keyData[keyOrder[165] & 0xFF];
                key[5] = keyData[keyOrder[206] & 0xFF];
                key[6] = keyData[keyOrder[67] & 0xFF];
                key[7] = keyData[keyOrder[192] & 0xFF];
                done = true;
            } catch (Exception e) { done = true; }
            finally {
                // The finally block runs on every pass, whether the first eight reads completed or
                // an exception ended them, and the catch sets done so the loop runs once either
                // way.
                key[8] = keyData[keyOrder[246] & 0xFF];
                key[9] = keyData[keyOrder[37] & 0xFF];
                key[10] = keyData[keyOrder[33] & 0xFF];
                key[11] = keyData[keyOrder[120] & 0xFF];
                key[12] = keyData[keyOrder[137] & 0xFF];
                key[13] = keyData[keyOrder[199] & 0xFF];
                key[14] = keyData[keyOrder[237] & 0xFF];
                key[15] = keyData[keyOrder[97] & 0xFF];
            }
        }

        // AES-128 key expansion
        int[] roundKeys = new int[44];

        done = false;
        while (done == false) {
            done = true;
            int wordIndex = 0;
            try {
                for (index = 0; index < 16; index += 4) {
                    // Words are packed little-endian with key[index] as the low byte. The top byte
                    // needs no mask because shifting by 24 pushes its sign bits out.
                    roundKeys[wordIndex] = key[index] & 0xFF |
                            (key[index + 1] & 0xFF) << 8 |
                            (key[index + 2] & 0xFF) << 16 |
                            key[index + 3] << 24;
                    wordIndex++;
                }
            } catch (Exception e) {
                // expand from the words read so far
            }
            try {
                for (index = 4; index < 44; index++) {
                    // (i >> 2) * 4 + (i & 3) equals i, so this is w[i] = w[i-4] ^ f(w[i-1]), where
                    // f applies only when i is a multiple of 4. For example, i = 4 uses rcon[0]
                    // and i = 40 uses rcon[9].
                    word = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                    if (index % 4 == 0) {
                        // On a little-endian word, rotating right by 8 bits moves byte 1 into byte
                        // 0, which is the byte rotation the schedule needs before substitution.
                        word = subWord(sbox, rotateRight(word, 8)) ^
                                rcon[index / 4 - 1];
                    }
                    roundKeys[(index >> 2) * 4 + (index & 3)] = word ^
                            roundKeys[(index - 4 >> 2) * 4 + (index - 4 & 3)];
                }
            } catch (Exception e) {
                // the remaining round keys stay as they are
            }
        }

        final int[] initialState = new int[]{};
        final Object[] tables = new Object[13];
        tables[0] = sbox;
        tables[1] = t0;
        tables[2] = t1;
        tables[3] = t2;
        tables[4] = t3;
        tables[5] = roundKeys;
        tables[6] = initialState;

        final char[] names = new char[]{};
        // Each character is lowered by a keyData byte taken cyclically, and the result is cut into
        // fixed-length slices that name the classes and methods resolved below.
        for (index = 0; index < names.length; index++) {
            names[index] -= keyData[index % keyData.length];
        }
        tables[7] = Class.forName(String.valueOf(names, 0, 16)).getMethod(String.valueOf(names, 16, 13), new Class[0]);
        tables[8] = Class.forName(String.valueOf(names, 0, 16)).getMethod(String.valueOf(names, 29, 13), new Class[0]);
        tables[9] = Class.forName(String.valueOf(names, 42, 16)).getMethod(String.valueOf(names, 58, 11), new Class[0]);
        tables[10] = Class.forName(String.valueOf(names, 69, 27)).getMethod(String.valueOf(names, 96, 12), new Class[0]);
        tables[11] = Class.forName(String.valueOf(names, 69, 27)).getMethod(String.valueOf(names, 108, 13), new Class[0]);
        cache = tables;
        tables[12] = findIndex();
        cache = tables;
    }

    /**
     * The seed comes from the frame at the index findIndex chose during the first init, so a call
     * made from a different stack depth or caller yields different characters. Checked and
     * unchecked throwables alike leave through rethrow.
     */
    static final String decrypt(final String encrypted) {
        try {
            if (cache == null) {
                init();
            }
            // The frames are fetched again on every call because the seed must reflect the present
            // stack, not the one seen during init.
            final Object[] frames = (Object[]) ((Method) cache[8]).invoke(((Method) cache[7]).invoke(null, null), null);
            final int frameIndex = ((Integer) cache[12]).intValue();
            // the seed depends on the stack frame found during init
            final int seed = ("" + ((Method) cache[10]).invoke(frames[frameIndex], null)
                    + ((Method) cache[11]).invoke(frames[frameIndex], null)).hashCode();
            final int[] initialState = (int[]) cache[6];
            // The four state words differ only through initialState; all of them are xored with
            // the same seed.
            int s0 = seed ^ initialState[0];
            int s1 = seed ^ initialState[1];
            int s2 = seed ^ initialState[2];
            int s3 = seed ^ initialState[3];
            final int[] roundKeys = (int[]) cache[5];
            final int[] t0 = (int[]) cache[1];
            final int[] t1 = (int[]) cache[2];
            final int[] t2 = (int[]) cache[3];
            final int[] t3 = (int[]) cache[4];
            final byte[] sbox = (byte[]) cache[0];
            // The characters are changed in place in the array returned by cache[9], and that
            // array is wrapped in a new String at the end.
            final char[] chars = (char[]) ((Method) cache[9]).invoke(encrypted, null);
            try {
                for (int pos = 0; pos < chars.length; pos++) {
                    // A new block is made at positions 0, 8, 16 and so on. The encrypted state
                    // becomes both the key stream and the next state, so position 9 uses the
                    // second encryption of the seeded state.
                    if (pos % 8 == 0) {
                        // encrypt the state; the result is the next key stream block
                        int a0 = s0 ^ roundKeys[0];
                        int a1 = s1 ^ roundKeys[1];
                        int a2 = s2 ^ roundKeys[2];
                        int a3 = roundKeys[3] ^ s3;
                        int round;
                        // Each pass runs two rounds, because round advances by 4 inside the body
                        // and by 4 in the loop header. Passes start at 4, 12, 20 and 28, so rounds
                        // 1 to 8 run here; after the loop, round is 36.
                        for (round = 4; round < 36; round += 4) {
                            int b0 = t0[a0 & 0xff] ^ t1[a1 >> 8 & 0xff] ^ t2[a2 >> 16 & 0xff] ^ t3[a3 >>> 24]
                                    ^ roundKeys[round];
                            int b1 = t0[a1 & 0xff] ^ t1[a2 >> 8 & 0xff] ^ t2[a3 >> 16 & 0xff] ^ t3[a0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int b2 = t0[a2 & 0xff] ^ t1[a3 >> 8 & 0xff] ^ t2[a0 >> 16 & 0xff] ^ t3[a1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int b3 = t0[a3 & 0xff] ^ t1[a0 >> 8 & 0xff] ^ t2[a1 >> 16 & 0xff] ^ t3[a2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            a0 = t0[b0 & 0xff] ^ t1[b1 >> 8 & 0xff] ^ t2[b2 >> 16 & 0xff] ^ t3[b3 >>> 24]
                                    ^ roundKeys[round];
                            a1 = t0[b1 & 0xff] ^ t1[b2 >> 8 & 0xff] ^ t2[b3 >> 16 & 0xff] ^ t3[b0 >>> 24]
                                    ^ roundKeys[round + 1];
                            a2 = t0[b2 & 0xff] ^ t1[b3 >> 8 & 0xff] ^ t2[b0 >> 16 & 0xff] ^ t3[b1 >>> 24]
                                    ^ roundKeys[round + 2];
                            a3 = t0[b3 & 0xff] ^ t1[b0 >> 8 & 0xff] ^ t2[b1 >> 16 & 0xff] ^ t3[b2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        // The ninth round uses round keys 36 to 39, and the last round uses words
                        // 40 to 43 through last.
                        int b0 = t0[a0 & 0xff] ^ t1[a1 >> 8 & 0xff] ^ t2[a2 >> 16 & 0xff] ^ t3[a3 >>> 24]
                                ^ roundKeys[round];
                        int b1 = t0[a1 & 0xff] ^ t1[a2 >> 8 & 0xff] ^ t2[a3 >> 16 & 0xff] ^ t3[a0 >>> 24]
                                ^ roundKeys[round + 1];
                        int b2 = t0[a2 & 0xff] ^ t1[a3 >> 8 & 0xff] ^ t2[a0 >> 16 & 0xff] ^ t3[a1 >>> 24]
                                ^ roundKeys[round + 2];
                        int b3 = t0[a3 & 0xff] ^ t1[a0 >> 8 & 0xff] ^ t2[a1 >> 16 & 0xff] ^ t3[a2 >>> 24]
                                ^ roundKeys[round + 3];
                        final int last = round + 4;
                        // final round without MixColumns
                        s0 = roundKeys[last] ^ (sbox[b0 & 0xff] & 0xff ^ (sbox[b1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[b2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b3 >>> 24] << 24);
                        s1 = roundKeys[last + 1] ^ (sbox[b1 & 0xff] & 0xff ^ (sbox[b2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[b3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b0 >>> 24] << 24);
                        s2 = roundKeys[last + 2] ^ (sbox[b2 & 0xff] & 0xff ^ (sbox[b3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[b0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b1 >>> 24] << 24);
                        s3 = roundKeys[last + 3] ^ (sbox[b3 & 0xff] & 0xff ^ (sbox[b0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[b1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b2 >>> 24] << 24);
                    }
                    // each state word covers two characters: high half, then low half
                    switch (pos % 8) {
                        // Even positions take the high 16 bits of a word and odd positions take
                        // the low 16 bits through the narrowing to char; for example, position 5
                        // uses the low half of s2.
                        case 0:
                            chars[pos] = (char) (s0 >> 16 ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] ^= s0;
                            break;
                        case 2:
                            chars[pos] = (char) (s1 >> 16 ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] ^= s1;
                            break;
                        case 4:
                            chars[pos] = (char) (s2 >> 16 ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] ^= s2;
                            break;
                        case 6:
                            chars[pos] = (char) (s3 >> 16 ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] ^= s3;
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable e) {
                // decoding stops at the first failure; the characters handled so far are kept
            }
            return new String(chars);
        } catch (Throwable undeclared) {
            // rethrow never returns normally; this throw only satisfies the method's need for a
            // return path, and the original throwable reaches the caller unchanged.
            throw rethrow(undeclared);
        }
    }

    // index of the first stack frame (after the top one) whose class and method name match the stored hash
    private static final int findIndex() throws IllegalAccessException, InvocationTargetException {
        final Object[] frames = (Object[]) ((Method) cache[8]).invoke(((Method) cache[7]).invoke(null, null), null);
        final int length = frames.length;
        int index;
        // This hash is the same expression decrypt uses for its seed, so while the stack at the
        // returned depth stays the same, decrypt's seed equals 1483297047.
        for (index = 1; index < length; index++) {
            if (("" + ((Method) cache[10]).invoke(frames[index], null) + ((Method) cache[11]).invoke(frames[index], null))
                    .hashCode() == 1483297047) {
                return index;
            }
        }
        // If no frame matches, index 0 is stored and decrypt seeds from whichever frame sits at
        // position 0 when it runs.
        return 0;
    }

    private static final int rotateRight(int value, final int distance) {
        final int mixed = distance + value >> 24;
        // The negative left shift counts as 32 minus distance, so distance 8 turns 0x11223344 into
        // 0x44112233.
        return value >>> distance | value << -distance;
    }

    /**
     * Substitutes each of the four bytes of word through table and keeps their positions; with
     * sbox[0] set to 99, a word of 0 becomes 0x63636363. The starting value of result and the
     * second loop are reached only if the first lookup throws.
     */
    private static final int subWord(final byte[] table, final int word) {
        boolean fallbackDone = false;
        int result = table[14] << 16;
        boolean done = false;
        while (done == false) {
            done = true;
            int low = word & 0xFF;
            try {
                int lower = table[low] & 0xFF |
                        (table[word >> 8 & 0xFF] & 0xFF) << 8 |
                        (table[word >> 16 & 0xFF] & 0xFF) << 16;
                int high = table[word >> 24 & 0xFF];
                result = high << 24 | lower;
                return result;
            } catch (Exception e) {
                // fall through to the fallback lookup
            }
        }
        while (fallbackDone == false) {
            fallbackDone = true;
            int index = word & 0x7F;
            try {
                return table[index] >> 8;
            } catch (final Exception exception) {
                // keep the initial value
            }
        }
        return result;
    }

    // throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked throwable passes through without
        // being wrapped or declared.
        throw (T) thrown;
    }
}
