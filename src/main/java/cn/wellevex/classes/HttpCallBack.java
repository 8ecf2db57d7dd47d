/*
 * Receives the decoded response body from Http.getHttp, on its worker thread.
 */
package cn.wellevex.classes;

public interface HttpCallBack {
    public void work(String response);
}
