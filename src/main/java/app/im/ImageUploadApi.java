/*
 * Uploads one image file as an IM resource by sending a RequestParams subclass whose endpoint
 * comes from the "IMAGE_UPLOAD_IM" url key, and returns an Observable of the wrapped ResourceUrl
 * response.
 */
package app.im;

import app.im.message.ResourceUrl;
import app.obronix.rx.RxNetRequests;
import rx.Observable;
import request.ApiUrl;
import request.RequestParams;
import app.data.response.ResponseWrapper;

import java.io.File;

/**
 * IM图片上传API
 */

public class ImageUploadApi {
    /**
     * 上传图片
     */
    public static Observable<ResponseWrapper<ResourceUrl>> uploadImage(File file) {
        final ImageUploadRequest request = new ImageUploadRequest(file);
        return RxNetRequests.requestWithProgress(request, ResourceUrl.class, null);
    }

    /**
     * The urlKey on this annotation selects the endpoint, so the request class only needs to carry
     * the file.
     */
    @ApiUrl(urlKey = "IMAGE_UPLOAD_IM")
    public static class ImageUploadRequest extends RequestParams {
        public ImageUploadRequest(File file) {
            super(file);
        }
    }
}
