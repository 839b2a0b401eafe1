package com.duapps.ad.reward;

/**
 * Both values are percentages, and prePercentage is the value reported before this change.
 */
public interface ProgressChangeListener {
    /**
     * 进度值改变时调用
     * @param prePercentage 前一个百分比进度
     * @param percentage   　当前的百分比进度
     */
    void onValueChanged(int prePercentage, int percentage);
}
