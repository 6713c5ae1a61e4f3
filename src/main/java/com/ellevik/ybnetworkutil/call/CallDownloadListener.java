package com.ellevik.ybnetworkutil.call;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import okhttp3.Call;

/**
 * 下载相关回调
 */
public interface CallDownloadListener {
    /**
     * 下载失败，如保存文件异常等错误
     * @param call      CallBack.call
     * @param file      文件路径
     * @param e         异常数据
     */
    void onDownloadFailure(@NonNull Call call, @Nullable File file, @NonNull Exception e);

    /**
     * 下载文件进度
     * @param call          CallBack.call
     * @param progress      下载进度，0-100
     * @param downloadNum   当前下载位置，单位：Byte
     * @param totalNum      总共大小，单位：Byte
     */
    void onDownloadProgress(@NonNull Call call, int progress, long downloadNum, long totalNum);

    /**
     * 下载成功
     * @param call      CallBack.call
     * @param file      文件对象
     */
    void onDownloadComplete(@NonNull Call call, @NonNull File file);
}
