/*
 * Keeps Oss2File entries sorted by u32Start, skipping empty ranges and duplicate starts. Entries
 * are looked up either by index or by a position within their ranges. Each method is synchronized
 * and also takes the fair ReentrantLock. Lookups and removals return nothing while isaddend is
 * false, which holds before the first add and during an insert. mSize counts the stored entries
 * alongside the list size.
 */
package com.velrevia.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** 链表实现 */
public class Oss2FileQueue implements Serializable {
    private volatile LinkedList<Oss2File> listData = new LinkedList<Oss2File>();
    private volatile int mSize = 0;
    /**
     * Set by setmSize and returned by GetmSize, independently of mSize.
     */
    private volatile int FQNum = 100;  //文件缓存区大小
    private volatile boolean isaddend = false;

    /** 执行读或写操作时需要获取的锁 */
    Lock lock = new ReentrantLock(true);

    /***
     * @param position
     * @param mode     0: 包含该位置的文件或其后一个文件; 其他: 第一个起始位置不小于该位置的文件
     * @return
     */
    public synchronized Oss2File Findindexdata(int position, int mode) {
        // Mode 0 example with ranges [0,100), [100,200) and [250,300): position 150 returns
        // [100,200), and 220 falls in the gap and returns [250,300). Position 350 returns null,
        // and -5 returns the first entry.
        lock.lock();// 得到锁
        Oss2File item = null;
        if (isaddend && mSize > 0 && listData.size() > 0) {
            for (int m = 0; m < listData.size(); m++) {
                item = listData.get(m);
                if (mode == 0) {
                    if (item.head.u32Start <= position && item.head.u32End > position) {
                        break;
                    } else {
                        if (item.head.u32End <= position) {
                            int next = m + 1;
                            if (next == listData.size()) {
                                item = null;
                                break;
                            }
                            item = listData.get(next);
                            if (item.head.u32Start <= position) {
                                continue;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // If no entry matches, item is left null.
                    if (item.head.u32Start >= position) {
                        // With the same ranges, position 120 returns [250,300), and a position
                        // past every start returns null.
                        break;
                    } else {
                        item = null;
                        continue;
                    }
                }
            }

        } else {
            item = null;
        }
        lock.unlock();// 释放锁
        return item;
    }

    /***
     *  得到文件缓存区大小
     */
    public synchronized int GetmSize() {
        return FQNum;
    }


    /***
     *  按起始位置顺序加入数据
     * @param o
     */
    public synchronized void addLast(Oss2File o) {
        // Zero-length ranges are never stored.
        if (o.head.u32Start == o.head.u32End)
            return;
        lock.lock();// 得到锁
        isaddend = false;
        Oss2File item = null;
        int m = 0;
        // Finds the first index whose start is not below the new start; for starts 0, 100 and 250
        // and a new start of 120, it stops at 2.
        for (m = 0; m < listData.size(); m++) {
            item = listData.get(m);
            if (item.head.u32Start < o.head.u32Start) {
                continue;
            } else {
                break;
            }
        }
        // An equal start marks a duplicate, so the new entry is dropped. When the loop ran off the
        // end, item is the last entry, whose start is smaller, so this test fails.
        if (item != null && item.head.u32Start == o.head.u32Start) {
            isaddend = true;
            lock.unlock();
            return;
        }
        // An m equal to the size appends; any other m inserts before the entry found, keeping the
        // order.
        if (m == listData.size()) {
            listData.add(o);
        } else if (m != 0) {
            listData.add(m, o);
        } else {
            listData.add(0, o);
        }
        mSize++;
        isaddend = true;
        lock.unlock();
        return;
    }

    /***
     * 得到数据个数
     */
    public synchronized int getCount() {
        return mSize;
    }

    /***
     * 得到链表长度
     */
    public synchronized int getCountData() {
        return listData.size();
    }

    /***
     * 得到数据
     */
    public synchronized Oss2File getindexdata(int index) {
        Oss2File item = null;
        lock.lock();// 得到锁
        // Out-of-range indexes yield null rather than an exception.
        if (isaddend && mSize > 0 && listData.size() > 0 && index < listData.size() && index >= 0) {
            item = listData.get(index);
        }
        lock.unlock();// 释放锁
        return item;
    }


    /***
     * 移除所有的数据
     */
    public synchronized void removeAll() {
        lock.lock();// 得到锁
        if (!listData.isEmpty()) {
            listData.clear();
        }
        // isaddend is left unchanged, so an emptied queue still passes that flag check.
        mSize = 0;
        lock.unlock();// 释放锁
    }


    /***
     * 移除指定位置的数据
     */
    public synchronized Oss2File removeindexdata(int index) {
        lock.lock();// 得到锁
        Oss2File item = null;
        if (isaddend && mSize > 0 && listData.size() > 0 && index < listData.size() && index >= 0) {
            item = listData.remove(index);
            mSize--;
        }
        lock.unlock();// 释放锁
        return item;
    }

    /***
     * 移除指定的数据
     */
    public synchronized boolean removeindexdata(Oss2File item2) {
        lock.lock();// 得到锁
        boolean result = false;
        if (isaddend && mSize > 0 && listData.size() > 0) {
            // Oss2File defines no equals, so only the same instance is removed.
            result = listData.remove(item2);
            if (result) {
                mSize--;
            }
        }
        lock.unlock();// 释放锁
        return result;
    }

    /***
     *  设置文件缓存区大小
     */
    public synchronized void setmSize(int val) {
        FQNum = val;
    }
}
