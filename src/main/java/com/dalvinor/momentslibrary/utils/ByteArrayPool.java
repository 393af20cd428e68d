/*
 * Process-wide singleton that recycles byte arrays, held through soft references so the garbage
 * collector can still reclaim them under memory pressure. Stacks are keyed by array length;
 * getBuffer draws only from the 1024 stack, while recycleBuffer files any length under its own
 * key.
 */
package com.dalvinor.momentslibrary.utils;

import android.util.SparseArray;

import java.lang.ref.SoftReference;
import java.util.Stack;

public final class ByteArrayPool {
    private static final int BUF_SIZE = 1024;
    private static ByteArrayPool sInstance = new ByteArrayPool();

    SparseArray<Stack<SoftReference<byte[]>>> mPool = new SparseArray<>();

    private ByteArrayPool()
    {
    }

    public byte[] getBuffer()
    {
        if (this.mPool.indexOfKey(BUF_SIZE) >= 0)
        {
            Stack<SoftReference<byte[]>> stack = this.mPool.get(BUF_SIZE);
            while (!stack.empty())
            {
                // Cleared references are popped and dropped; a live buffer comes back with its old
                // contents.
                byte[] buffer = stack.pop().get();
                if (buffer != null)
                {
                    return buffer;
                }
            }
        }
        return new byte[BUF_SIZE];
    }

    public final void recycleBuffer(byte[] buffer)
    {
        int length = buffer.length;
        if (this.mPool.indexOfKey(length) >= 0)
        {
            this.mPool.get(length).push(new SoftReference<>(buffer));
        }
        else
        {
            Stack<SoftReference<byte[]>> stack = new Stack<>();
            stack.push(new SoftReference<>(buffer));
            this.mPool.put(length, stack);
            return;
        }
    }

    public static ByteArrayPool getInstance()
    {
        return sInstance;
    }
}
