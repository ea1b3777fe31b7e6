/*
 * Keeps one reusable character buffer per thread for building short strings without allocating.
 * getLocalInstance returns the calling thread's buffer after clearing it, so a second call on the
 * same thread empties text an earlier caller may still be building. toString copies the first
 * count characters into a new String.
 */
package com.mivirel.jasom.margins.service.calculator.math;

/**
 * This is a very simple string buffer which is thread local and does not
 * release its buffers. It is used to avoid object creation overhead.<p>
 *
 *
 */
final class StringBufferLite
{
    private static final ThreadLocal INSTANCE = new ThreadLocal()
        {
            protected Object initialValue()
            {
                return new StringBufferLite();
            }
        };

    public static StringBufferLite getLocalInstance()
    {
        StringBufferLite sb = (StringBufferLite)INSTANCE.get();
        sb.clear();
        return sb;
    }

    /**
     * value never grows, so an append or insert that would pass 64 characters throws
     * ArrayIndexOutOfBoundsException.
     */
    private char[] value;
    private int count;

    StringBufferLite()
    {
        value = new char[64];
    }

    public int length()
    {
        return count;
    }

    public void clear()
    {
        count = 0;
    }

    public void append(char c)
    {
        value[count++] = c;
    }

    public void append(String s)
    {
        int n = s.length();
        int i;
        for (i = 0; i < n; i++) {
            value[count++] = s.charAt(i);
        }
    }

    public void insert(int index, char c)
    {
        // arraycopy handles the overlapping ranges, shifting the tail right before the freed slot
        // is written.
        System.arraycopy(value, index, value, index+1, count-index);
        value[index] = c;
        count++;
    }

    public void insert(int index, String s)
    {
        int n = s.length();
        System.arraycopy(value, index, value, index+n, count-index);
        for (int i = 0; i < n; i++) {
            value[index++] = s.charAt(i);
        }
        count += n;
    }

    public void reverse()
    {
        // Swaps from both ends toward the middle, so empty or one-character content stays
        // unchanged.
        for (int i=0, j=count-1; i<j; i++, j--) {
            char temp = value[j];
            value[j] = value[i];
            value[i] = temp;
        }
    }

    public String toString()
    {
        return new String(value, 0, count);
    }
}
