/*
 * Bundles several API calls into one form-encoded HTTPS POST to /composite, then splits the reply
 * back into per-call results. Callers add CompositeReqItem entries, and generateReq serializes
 * that list as JSON under the req parameter. getResponseHandler builds a Handler that maps each
 * item's request id to its response type and parses the reply either into a single error
 * JsonResult or into a map of CompositeRespItem keyed by request id. handleResponse passes an
 * error result to RequestHelper.processError and otherwise returns the map.
 * shouldAllRequestSuccess decides whether one failed call turns the whole reply into an error.
 */
package com.brareno.core.internal.request;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.request.dto.JsonResult;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CompositeUrlRequest implements UrlRequest<Map<String, CompositeRespItem>, Object> {

    private static final String url = "/composite";

    /**
     * getReqList and setReqList expose this same list, and generateReq writes into each item's
     * params, so sending a request changes its items.
     */
    private List<CompositeReqItem> reqList;
    private HttpMethod reqMethod;
    /**
     * Read only when getResponseHandler builds a Handler, so changing it afterwards does not
     * affect a handler already built.
     */
    private boolean shouldAllRequestSuccess = true;
    private int reqId;

    /**
     * Static counter shared by all instances: getAndIncrement gives the first request id 0 and the
     * next 1, even across threads, and the id only tags log lines.
     */
    private static final AtomicInteger REQ_COUNT = new AtomicInteger();

    public CompositeUrlRequest(List<CompositeReqItem> reqList, HttpMethod reqMethod) {
        this.reqList = reqList;
        this.reqMethod = reqMethod;

        this.reqId = REQ_COUNT.getAndIncrement();
    }

    /**
     * Starts with an empty ArrayList so that addReqItem can append to it.
     */
    public CompositeUrlRequest(HttpMethod reqMethod) {
        this(new ArrayList<CompositeReqItem>(), reqMethod);
    }

    public boolean isShouldAllRequestSuccess() {
        return shouldAllRequestSuccess;
    }

    public void setShouldAllRequestSuccess(boolean shouldAllRequestSuccess) {
        this.shouldAllRequestSuccess = shouldAllRequestSuccess;
    }

    @Override
    public RequestScheme getScheme() {
        return RequestScheme.HTTPS;
    }

    @Override
    public boolean isExternalRequest() {
        return false;
    }

    @Override
    public String getRawUrl() {
        return url;
    }


    public List<CompositeReqItem> getReqList() {
        return reqList;
    }


    public void setReqList(List<CompositeReqItem> reqList) {
        this.reqList = reqList;
    }

    /**
     * Appends in place, so the current list must be non-null and modifiable.
     */
    public void addReqItem(CompositeReqItem item) {
        this.reqList.add(item);
    }

    static class Handler implements ResponseHandler<Object> {
        /**
         * Maps each request id to the Type Gson uses for that entry of the reply; the parsed
         * object is cast to JsonResult, so the type must yield one.
         */
        private Map<String, Type> respType = Util.newMap();
        private boolean shouldAllRequestSuccess = true;
        private int reqCount;

        public Handler(int reqCount, List<CompositeReqItem> items, boolean shouldAllRequestSuccess) {
            this.shouldAllRequestSuccess = shouldAllRequestSuccess;
            for (CompositeReqItem item : items) {
                // If two items share a request id, the later item's type replaces the earlier one.
                respType.put(item.getRequestId(), item.getRespType());
            }

            this.reqCount = reqCount;
        }

        @Override
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new RequestFailException(response.getStatusLine());
            } else {
                String respStr = EntityUtils.toString(response.getEntity());
                PPLog.i("pplus_network", "[" + reqCount + "]request start...");
                PPLog.d("pplus_network", "[" + reqCount + "]resp str of composite req:" + respStr);

                // The reply must be a JSON object; an array or a primitive makes getAsJsonObject
                // throw out of the handler.
                JsonObject obj = new JsonParser().parse(respStr).getAsJsonObject();

                Gson gson = Util.getGson();

                // A top-level error_params key marks a failure of the whole request, so the body
                // is parsed as a single JsonResult and returned instead of a map.
                if (obj.has("error_params")) {
                    Type type = new TypeToken<JsonResult<Object>>() {
                    }.getType();

                    JsonResult<Object> result = gson.fromJson(respStr, type);
                    return result;
                } else {
                    Map<String, CompositeRespItem> resultMap = Util.newMap();

                    // Each top-level key is a request id, and entries are handled in the order
                    // they appear in the reply.
                    for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                        String resultKey = e.getKey();

                        try {
                            Type resultType = respType.get(resultKey);

                            JsonObject resultObj = e.getValue().getAsJsonObject();
                            String resultCode = resultObj.get("result_code").getAsString();

                            CompositeRespItem respItem;

                            // A successful entry is parsed with the type registered for its id.
                            if (resultCode.equals(ErrorCode.API_OK.code)) {
                                respItem = CompositeRespItem.create((JsonResult) gson.fromJson(e.getValue(), resultType), true);
                            } else {
                                respItem = CompositeRespItem.create(null, false);
                                // With items r1 and r2 where r2 fails, true returns r2's error
                                // JsonResult at once and drops r1's result, while false continues
                                // and yields {r1: success, r2: failure}.
                                if (shouldAllRequestSuccess) {
                                    String errorHost, errorTimestamp, errorMessage, errorMessageDetail;

                                    // Each field is read with get(...).getAsString(); if one is
                                    // missing, the resulting exception lands in the catch below
                                    // and the entry is stored as a failure rather than returned as
                                    // an error.
                                    errorHost = resultObj.get("error_host").getAsString();
                                    errorTimestamp = resultObj.get("error_timestamp").getAsString();
                                    errorMessage = resultObj.get("error_message").getAsString();
                                    errorMessageDetail = resultObj.get("error_message_detail").getAsString();

                                    return new JsonResult(resultCode, resultObj.get("result_msg").getAsString(),
                                            getErrorParamMap(resultObj),
                                            errorHost, errorTimestamp, errorMessage, errorMessageDetail);
                                }
                            }

                            resultMap.put(resultKey, respItem);
                        } catch (Exception ex) {
                            Log.w("pplus_network", "[" + reqCount + "]exception in composite req " + resultKey, ex);
                            resultMap.put(resultKey, new CompositeRespItem(null, false));
                        }
                    }
                    return resultMap;
                }
            }
        }

        /**
         * If error_params is JSON null the map is empty; otherwise each value is read with
         * getAsString, which throws for a nested object or array.
         */
        private Map<String, Object> getErrorParamMap(JsonObject resultObj) {
            Map<String, Object> errorParamMap = Util.newMap();
            if (!resultObj.get("error_params").isJsonNull()) {
                for (Map.Entry<String, JsonElement> ee : resultObj.get("error_params").getAsJsonObject().entrySet()) {
                    errorParamMap.put(ee.getKey(), ee.getValue().getAsString());
                }
            }
            return errorParamMap;
        }
    }

    @Override
    public Map<String, CompositeRespItem> handleResponse(Object respBody) throws Exception {
        PPLog.d("pplus_network", "[" + reqId + "]respBody Str:" + respBody);

        // A JsonResult here means the handler found either a whole-request error or a failed entry
        // while shouldAllRequestSuccess was true.
        if (respBody instanceof JsonResult) {
            RequestHelper.processError((JsonResult<?>) respBody);
        }

        PPLog.i("pplus_network", "[" + reqId + "]composite json request success");

        // Otherwise the body is the map built by Handler, and it is returned unchanged.
        Map<String, CompositeRespItem> resultMap = (Map<String, CompositeRespItem>) respBody;
        return resultMap;
    }

    @Override
    public ResponseHandler<Object> getResponseHandler() {
        // A new Handler per call captures the current item types and flag, so items added
        // afterwards are unknown to it.
        return new Handler(reqId, reqList, shouldAllRequestSuccess);
    }


    @Override
    public HttpUriRequest generateReq(Map<String, ? super Object> params, String urlPrefix) {
        String fullUrl = Util.applyPathParam(urlPrefix + url, params, false);

        HttpPost req = new HttpPost(fullUrl);

        // Writes req_method into the caller's map, so params must be non-null and modifiable, and
        // the value is later sent as a form field as well.
        params.put("req_method", this.reqMethod.name());

        List<NameValuePair> pairs = new ArrayList<NameValuePair>();

        // local_cd from the outer params, or null if absent, is copied into every item along with
        // device_cd set to ANDROID before each item builds its path.
        String localCd = (String) params.get("local_cd");

        for (CompositeReqItem item : reqList) {
            item.getParams().put("local_cd", localCd);
            item.getParams().put("device_cd", "ANDROID");
            item.generateReqPath();
        }

        // Serialized after the loop above so the JSON carries the values written into each item.
        pairs.add(new BasicNameValuePair("req", Util.getGson().toJson(reqList)));

        // Every outer param, including req_method, becomes a form field through toString, so no
        // value may be null.
        for (Map.Entry<String, ? super Object> e : params.entrySet()) {
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue().toString()));
        }

        try {
            req.setEntity(new UrlEncodedFormEntity(pairs));
        } catch (Exception e) {
        }


        PPLog.d("pplus_network", "[" + getReqId() + "]composite req:" + this);

        return req;
    }

    @Override
    public ApiAuthType getAuthType() {
        // Always token-authenticated, unlike BasicJsonUrlRequest, where each instance sets its own
        // auth type.
        return ApiAuthType.TOKEN_AUTH;
    }

    @Override
    public String toString() {
        return "CompositeUrlRequest [reqList=" + reqList + ", reqMethod=" + reqMethod + ", shouldAllRequestSuccess="
                + shouldAllRequestSuccess + ", reqId=" + reqId + "]";
    }

    public int getReqId() {
        return reqId;
    }

    @Override
    public boolean isStaticRequest() {
        return false;
    }


}
