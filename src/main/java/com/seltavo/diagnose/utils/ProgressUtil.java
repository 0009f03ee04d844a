/*
 * Tracks completion as counts of units, optionally as a tree. A parent hands out child trackers
 * with detach, and each detach grows the parent's total by the child's units. A leaf child's
 * increase adds the same units to its parent as well. Only a tracker built with an observer
 * reports, as a floored percentage from 0 to 100, plus onComplete once it reaches 100.
 */
package com.seltavo.diagnose.utils;

import com.seltavo.base.prots.IProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProgressUtil {										// Progress,进度

    final static private String TAG = ProgressUtil.class.getSimpleName();

    final static private int MIN = 0;
    final static private int MAX = 100;

    private int mCompletedUnitCount = 0;								// 已完成
    private int mTotalUnitCount = 0; 								// 总结

    private IProgress mObserver = null;
    private ProgressUtil mParent;
    private List<ProgressUtil> _subs = Collections.synchronizedList(new ArrayList<ProgressUtil>());

    public ProgressUtil(int totalUnitCount) {
        mTotalUnitCount = totalUnitCount;
    }

    public ProgressUtil(IProgress observer, int totalUnitCount) {
        mObserver = observer;
        mTotalUnitCount = totalUnitCount;
    }

    public ProgressUtil(ProgressUtil parent, int totalUnitCount) {
        mParent = parent;
        mTotalUnitCount = totalUnitCount;
    }

    public ProgressUtil detach(int unitCount) {
        synchronized(this) {
            final ProgressUtil sub = new ProgressUtil(this, unitCount);
            _subs.add(sub);
            // Example: parent total 0, then detach(30) and detach(70) give a total of 100;
            // child.increase(30) then moves the parent to 30%.
            mTotalUnitCount += unitCount;
            return sub;
        }
    }

    public int totalUnitCount() {
        return mTotalUnitCount;
    }

    public int completedUnitCount() {
        return mCompletedUnitCount;
    }

    public int fractionCompleted() {
        if (mTotalUnitCount == 0) {
            return 0;										// 0,除数不能为零,否则报错
        } else {
            // The integer division happens before floor, so floor changes nothing. Example: 2 of 3
            // units gives 200 / 3 = 66.
            return new Double(Math.floor((mCompletedUnitCount * 100) / mTotalUnitCount)).intValue();   // 100%
        }
    }

    public void increase() {								// 进度加1
        increase(1);
    }

    public void increase(int unitCount)	{					// 进度增长unitCount
        // A tracker with children counts only itself, while a leaf with a parent also advances
        // that parent.
        if (_subs.isEmpty()) {								// 子列表为空
            if (mParent != null) {							// 父进度不为空
                runProgressN(unitCount);
            } else {
                runProgress1(unitCount);
            }
        } else {
            runProgress1(unitCount);
        }
    }

    public void complete() {
        if (!_subs.isEmpty()) { 							// 子进度不为空
            for (ProgressUtil progress : _subs) {
                // Children are filled without passing units up, because the parent sets itself to
                // its full total next anyway.
                progress.runProgress1(progress.totalUnitCount());
            }
        }
        runProgress1(mTotalUnitCount);						// 完善进度
    }

    private void notifyObservers() {
        if (mObserver != null) {
            if (mTotalUnitCount > 0) { 					// 大于MIN,表示是有效值
                final int f = fractionCompleted();		// 完成度,
                // Completed units are clamped to the total, so every later notify also lands here
                // and calls onComplete again.
                if (f >= MAX) {							// f>=MAX,表示完成
                    mObserver.onProgress(MAX);
                    mObserver.onComplete(null);				// 没有说明content
                } else {
                    mObserver.onProgress(f); 				// 没有完成
                }
            } else { 									// totalUnitCount <=MIN, 表示是无效值
                // A total of 0 or less always reports 0%.
                mObserver.onProgress(MIN);
            }
        }
    }

    public void clearobserver() {
        mObserver = null;
    }

    private void runProgress1(int unitCount) {
        mCompletedUnitCount += unitCount;
        unitCountLimitTest();
        notifyObservers();
    }

    private void runProgressN(int unitCount) {
        runProgress1(unitCount);
        if (mParent != null) {
            // Locking on the parent serializes updates from sibling children, and detach takes the
            // same lock.
            synchronized (mParent) {
                mParent.runProgress1(unitCount);
            }
        }
    }

    private void unitCountLimitTest() {
        // Example: total 10, completed 8, increase(5) leaves completed at 10, not 13.
        mCompletedUnitCount = mCompletedUnitCount > mTotalUnitCount ? mTotalUnitCount : mCompletedUnitCount;
    }

    private void unitCountZeroify() {
        mCompletedUnitCount = 0;
        mTotalUnitCount = 0;
    }
}
