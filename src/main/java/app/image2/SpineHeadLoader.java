/*
 * Prepares head images for Spine bones. It downloads a head bitmap capped at 120x120 and parses a
 * directory's config.json into a SpineHeadModel. It then combines the two into entities, each
 * holding a bone name, a spine name and a bitmap scaled to that bone's frame. The async variants
 * defer this work until subscription and run it on the computation scheduler from AppSchedulers.
 */
package app.image2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.google.gson.Gson;
import com.cyvozo.gift.spine.api.R;
import com.cyvozo.gift.spine.model.SpineHeadModel;
import com.quavatro.cyvozo.base.utils.GlobalContext;
import com.quavatro.cyvozo.base.utils.collection.CollectionUtils;

import rx.Observable;
import app.scheduling.AppSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cocos2dx.iklib.SpineHeadEntity;

public final class SpineHeadLoader {

    /**
     * The lock covers only building the Observable. The download runs later, when the Observable
     * is subscribed, and is not serialized by this lock.
     */
    public static synchronized Observable<Bitmap> loadHeadBitmapAsync(String key) {
        return Observable.fromCallable(() -> loadHeadBitmap(key)).subscribeOn(AppSchedulers.getComputationScheduler());
    }

    /**
     * Returns null when the download or decode fails. The image is halved in steps until it fits
     * 120x120, so it can come out smaller than that.
     */
    public static Bitmap loadHeadBitmap(String url) {
        return BitmapUtils.downloadBitmap(url, true, new Pair<>(120, 120));
    }

    public static Observable<SpineHeadModel> loadModelAsync(String resourcePath) {
        return Observable.fromCallable(() -> loadModel(resourcePath)).subscribeOn(AppSchedulers.getComputationScheduler());
    }

    /**
     * config.json is joined with File.separator, so the directory should have no trailing
     * separator. JSON that Gson rejects is logged and gives null.
     */
    public static SpineHeadModel loadModel(String jsonFileDir) {
        String configFile = ZipUtils.readFileToString(jsonFileDir + File.separator + "config.json");

        try {
            Gson gson = new Gson();
            return gson.fromJson(configFile, SpineHeadModel.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Heads whose id contains "_1" get defaultHead, and heads whose id contains "_2" get
     * headBitmap; an id holding both yields two entities. A null model, or empty param or texHead
     * lists, produce no entities, and then null is returned rather than an empty list.
     */
    public static List<SpineHeadEntity> buildHeadEntities(SpineHeadModel model, Bitmap headBitmap, Bitmap defaultHead) {
        HashSet<SpineHeadEntity> spineHeadEntities = new HashSet<>();
        if (model != null && !CollectionUtils.isEmpty(model.param)) {
            for (SpineHeadModel.SpineTextHeadModel textModel : model.param) {
                List<SpineHeadModel.TexHeadBean> texHead = textModel.texHead;
                if (!CollectionUtils.isEmpty(texHead)) {
                    int w;
                    SpineHeadEntity entity;
                    if (texHead.size() != 0) {
                        for (SpineHeadModel.TexHeadBean head : texHead) {
                            // A null head or null id ends this texHead list, not just the current
                            // entry; the next text model is still visited.
                            if (head == null) {
                                break;
                            }

                            String id = head.id;
                            if (id == null) {
                                break;
                            }

                            if (id.contains("_1")) {

                                // The parameter is reassigned, so the drawable is decoded at most
                                // once per call and reused for later "_1" heads.
                                if (defaultHead == null) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                    defaultHead = BitmapFactory.decodeResource(GlobalContext.getAppContext().getResources(), R.drawable.default_head, options);
                                }

                                // Width and height fall back to 100 when missing, non-positive or
                                // unparsable. If w is "80" and h is "abc", parsing stops after the
                                // width, giving an 80x100 bitmap.
                                int w1 = 0;
                                int h = 0;
                                if (head.frame != null) {
                                    try {
                                        w1 = Integer.parseInt(head.frame.w);
                                        h = Integer.parseInt(head.frame.h);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                                w = w1 > 0 ? w1 : 100;
                                int h1 = h > 0 ? h : 100;
                                Bitmap scaleBitmap = BitmapUtils.scaleBitmap(defaultHead, w, h1);
                                entity = new SpineHeadEntity();
                                entity.boneName = head.boneName;
                                entity.spineName = head.spineName;
                                entity.bitmap = scaleBitmap;
                                spineHeadEntities.add(entity);
                            }

                            // This is the same non-null id as above, checked independently of the
                            // "_1" branch.
                            if (head.id.contains("_2")) {
                                if (headBitmap == null) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                    headBitmap = BitmapFactory.decodeResource(GlobalContext.getAppContext().getResources(), R.drawable.default_head, options);
                                }

                                int w1 = 0;
                                // In this branch w holds the frame height and w1 the width, which
                                // matches scaleBitmap's width-then-height order.
                                w = 0;
                                if (head.frame != null) {
                                    try {
                                        w1 = Integer.parseInt(head.frame.w);
                                        w = Integer.parseInt(head.frame.h);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                                w1 = w1 > 0 ? w1 : 100;
                                w = w > 0 ? w : 100;
                                Bitmap scaleBitmap = BitmapUtils.scaleBitmap(headBitmap, w1, w);
                                entity = new SpineHeadEntity();
                                entity.boneName = head.boneName;
                                entity.spineName = head.spineName;
                                entity.bitmap = scaleBitmap;
                                spineHeadEntities.add(entity);
                            }
                        }
                    }
                }
            }
        }

        // HashSet keeps no insertion order, so the order of the returned list is unspecified.
        return toList(spineHeadEntities);
    }

    /**
     * Null or empty input gives null; otherwise the result is a new ArrayList holding the set's
     * elements.
     */
    public static List<SpineHeadEntity> toList(Set<SpineHeadEntity> spineHeadEntities) {
        return spineHeadEntities != null && spineHeadEntities.size() != 0 ? new ArrayList<>(spineHeadEntities) : null;
    }

}
