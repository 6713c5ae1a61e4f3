package com.ellevik.ybnetworkutil.request;

/**
 * Supplies the host and endpoint parts of a request address separately.
 */
public interface IRequest {
    /**
     * 请求的主机地址
     * @return  主机地址
     */
    String url();

    /**
     * 请求的接口地址
     * @return  接口地址
     */
    String api();
}
