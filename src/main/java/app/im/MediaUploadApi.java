/*
 * Uploads IM media through one of two endpoints. When the service info value "MEDIA_UPLOAD" is
 * empty, uploadMedia falls back to the legacy image request. Otherwise it sends a media request
 * that carries the file suffix as an extra parameter.
 */
package app.im;

import android.text.TextUtils;

import app.im.message.ResourceUrl;
import app.obronix.rx.RxNetRequests;
import app.serviceinfo.ServiceInfoManager;
import rx.Observable;
import request.ApiUrl;
import request.RequestParams;
import app.data.response.ResponseWrapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * IM媒体数据上传API
 */

public class MediaUploadApi {
    /**
     * 默认的图片上传
     *
     * @param file 文件
     */
    @Deprecated
    public static Observable<ResponseWrapper<ResourceUrl>> uploadImageLegacy(File file) {
        final LegacyImageUploadRequest request = new LegacyImageUploadRequest(file);
        return RxNetRequests.requestWithProgress(request, ResourceUrl.class, null);
    }

    /**
     * 上传媒体资源，未配置媒体上传地址时退回到 {@link #uploadImageLegacy(File)}
     *
     * @param file   媒体文件
     * @param suffix 文件后缀
     */
    public static Observable<ResponseWrapper<ResourceUrl>> uploadMedia(File file, String suffix) {
        // TextUtils.isEmpty is true for both null and "", so a missing config entry and a blank
        // one both take the legacy path.
        if (TextUtils.isEmpty(ServiceInfoManager.getInstance().getValue("MEDIA_UPLOAD"))) {
            // The suffix is dropped on this path because the legacy request carries only the file.
            return uploadImageLegacy(file);
        } else {
            final MediaUploadRequest request = MediaUploadRequest.create(file, suffix);
            return RxNetRequests.requestWithProgress(request, ResourceUrl.class, null);
        }
    }

    @ApiUrl(urlKey = "IMAGE_UPLOAD_IM")
    public static class LegacyImageUploadRequest extends RequestParams {
        public LegacyImageUploadRequest(File file) {
            super(file);
        }
    }

    @ApiUrl(urlKey = "MEDIA_UPLOAD")
    public static class MediaUploadRequest extends RequestParams {

        /**
         * Private, so callers go through create(), which decides whether a parameter map is sent.
         */
        private MediaUploadRequest(File file, Map<String, String> paramMap) {
            super(file, paramMap);
        }

        public static MediaUploadRequest create(File file, String suffix) {
            // A null or empty suffix sends no parameter map at all rather than an empty value.
            if (TextUtils.isEmpty(suffix)) {
                return new MediaUploadRequest(file, null);
            } else {
                Map<String, String> paramMap = new HashMap<>();
                // For example, create(file, "mp4") sends {sufix=mp4} together with the file.
                paramMap.put("sufix", suffix);
                return new MediaUploadRequest(file, paramMap);
            }
        }
    }
}
