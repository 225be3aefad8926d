/*
 * Lets Flutter ask for three groups of runtime permissions: live, start and storage. Each check
 * asks PermissionUtil which permissions of its group are still needed and replies {"opened": true}
 * when none are. Otherwise it shows a consent dialog. On Agree it stores the Result and permission
 * array in the two pending fields and starts the system request, which onRequestPermissionsResult
 * answers later; on Refuse it replies {"opened": false} at once. Only one pending request is held,
 * so a second request started before the first result arrives replaces the first Result.
 */
package com.sybetro.meetfun.plugins;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.quavatro.cyvozo.base.utils.GlobalContext;
import com.quavatro.cyvozo.base.utils.permission.InkePermission;
import com.quavatro.sup.mechanism.permission.PermissionStatusUtil;
import com.quavatro.sup.mechanism.permission.PermissionUtil;
import com.sybetro.meetfun.R;
import com.sybetro.meetfun.nativeui.QXAlertDialog;

import app.atom.AtomManager;
import rx.functions.Action0;
import app.permission.ActivityLauncher;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.quavatro.cyvozo.base.utils.mechanism.compat.BuildCompat;

public class PermissionPlugin extends MethodChannelPlugin {
    /**
     * Set together when a system request starts and cleared together once
     * onRequestPermissionsResult replies; both must be non-null for that reply to happen.
     */
    public String[] pendingPermissions;
    public MethodChannel.Result pendingResult;

    public PermissionPlugin(@NonNull String channelName) {
        super(channelName);
        registerMethod("checkStartPermission", this::checkStartPermission);
        registerMethod("checkLivePermission", this::checkLivePermission);
        registerMethod("checkStoragePermission", this::checkStoragePermission);
        registerMethod("gotoSystemSettings", this::gotoSystemSettings);
    }

    public final void checkLivePermission(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String[] perms = PermissionUtil.getNeedStartPermission(PermissionUtil.videoPerms);
        if (perms == null || perms.length <= 0) {
            // Device ids are filled only after every permission in the group is already held, and
            // before the reply is sent.
            AtomManager.getInstance().fillDeviceIds();
            Map<String, Object> params = new HashMap<>();
            params.put("opened", true);
            result.success(params);
        } else {
            showPermissionDialog(getActivity(), "Due to the needs of live broadcast, Brightchat applies for your microphone and camera permission.", () -> requestLivePermissions(result, perms), () -> replyLiveDenied(result));
        }
    }

    private void requestLivePermissions(@NonNull MethodChannel.Result result, String[] perms) {
        pendingResult = result;
        pendingPermissions = perms;
        // All three request paths use request code 100, and onRequestPermissionsResult does not
        // check the code.
        InkePermission.requestPermissions(this.getActivity()
                , GlobalContext.getString(R.string.apply_for_permission), 100, perms);
    }

    public static void replyLiveDenied(@NonNull MethodChannel.Result result) {
        Map<String, Object> params = new HashMap<>();
        params.put("opened", false);
        result.success(params);
    }

    public final void checkStartPermission(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String[] perms = PermissionUtil.getNeedStartPermission(PermissionUtil.startPerms);
        if (perms == null || perms.length <= 0) {
            AtomManager.getInstance().fillDeviceIds();
            Map<String, Object> params = new HashMap<>();
            params.put("opened", true);
            result.success(params);
        } else {
            // The key is Arrays.toString(perms), for example "[a, b]", so a different set of
            // missing permissions forms a new key. When isShow is false, the reply is opened true
            // even though perms is non-empty and no request is made.
            if (PermissionStatusUtil.isShow(Arrays.toString(perms))) {
                showPermissionDialog(getActivity(), "Due to the needs of operating information push and security functions, Brightchat applies for permission to obtain your device information", () -> requestStartPermissions(result, perms), () -> replyStartDenied(result));
            } else {
                AtomManager.getInstance().fillDeviceIds();
                Map<String, Object> params = new HashMap<>();
                params.put("opened", true);
                result.success(params);
            }
        }
    }

    private void requestStartPermissions(@NonNull MethodChannel.Result result, String[] perms) {
        pendingResult = result;
        pendingPermissions = perms;
        InkePermission.requestPermissions(this.getActivity()
                , GlobalContext.getString(R.string.apply_for_permission), 100, perms);
        // Records the same key that isShow checks, so this set of missing permissions is
        // remembered once its request has started.
        PermissionStatusUtil.save(Arrays.toString(perms));
    }

    public static void replyStartDenied(@NonNull MethodChannel.Result result) {
        Map<String, Object> params = new HashMap<>();
        params.put("opened", false);
        result.success(params);
    }

    public final void checkStoragePermission(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // From Android Q onward the storagePermQ group is checked instead of storagePerm.
        String[] perms = PermissionUtil.getNeedStartPermission(
                BuildCompat.isAtLeastQ() ? PermissionUtil.storagePermQ : PermissionUtil.storagePerm);
        if (perms == null || perms.length <= 0) {
            AtomManager.getInstance().fillDeviceIds();
            Map<String, Object> params = new HashMap<>();
            params.put("opened", true);
            result.success(params);
        } else {

            String reason = call.argument("reason");
            // With no reason given, the dialog text reads "for photo and album，" followed by the
            // rest of the message, including its full-width comma.
            if (TextUtils.isEmpty(reason)) {
                reason = "photo and album";
            }

            showPermissionDialog(getActivity(), "for " + reason + "，Brightchat need access to your mobile phone camera", () -> requestStoragePermissions(result, perms), () -> replyStorageDenied(result));
        }
    }

    private void requestStoragePermissions(@NonNull MethodChannel.Result result, String[] perms) {
        pendingResult = result;
        pendingPermissions = perms;
        InkePermission.requestPermissions(this.getActivity(), GlobalContext.getString(R.string.apply_for_permission), 100, perms);
    }

    public static void replyStorageDenied(@NonNull MethodChannel.Result result) {
        Map<String, Object> params = new HashMap<>();
        // Unlike the other denial replies, a storage refusal still fills device ids before
        // answering.
        AtomManager.getInstance().fillDeviceIds();
        params.put("opened", false);
        result.success(params);
    }

    public final void gotoSystemSettings(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Opens this app's details page in system settings, using NEW_TASK so the page can start
        // outside the current task.
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        // A failed launch is ignored, and the reply is always {"result": true}, so it does not
        // show whether settings actually opened.
        try {
            ActivityLauncher.startActivity(getActivity(), i, null);
        } catch (Exception e) {

        }
        Map<String, Object> params = new HashMap<>();
        params.put("result", true);
        result.success(params);
    }

    public static void showPermissionDialog(Activity activity, String content, Action0 onSuccess, Action0 onCancel) {
        // With no activity no dialog appears and neither callback runs, so the caller's Result is
        // not answered here.
        if (activity == null) {
            return;
        }
        QXAlertDialog dialog = new QXAlertDialog(activity);
        dialog.setTitleText("Apply for permission");
        dialog.setContentText(content);
        dialog.setCancelText("Refuse");
        dialog.setConfirmText("Agree");
        // A one-element array gives the click listener and the dismiss lambda a mutable flag they
        // can share, which a captured local boolean cannot be.
        boolean[] b = new boolean[]{false};
        dialog.setOnClickButtonListener(new QXAlertDialog.ButtonClickListener() {
            @Override
            public void onCancel(QXAlertDialog alertDialog) {
                b[0] = false;
                alertDialog.dismiss();
            }

            @Override
            public void onConfirm(QXAlertDialog dialog) {
                b[0] = true;
                dialog.dismiss();
            }
        });

        // The choice is acted on at dismissal, not at the click. Agree sets the flag and then
        // dismisses, which runs onSuccess; any other way of dismissing, such as Refuse or back,
        // leaves the flag false and runs onCancel.
        dialog.setOnDismissListener((dialogInterface) -> onDialogDismissed(b, onSuccess, onCancel, dialogInterface));
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onDialogDismissed(boolean[] b, Action0 onSuccess, Action0 onCancel, DialogInterface dialogInterface) {
        if (b[0]) {
            onSuccess.call();
        } else {
            onCancel.call();
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Replies only when a request from this plugin is pending; returning false leaves the
        // result for other handlers. The opened value is what hasPermissions reports for the array
        // the system passed in, not for pendingPermissions.
        if (pendingResult != null && pendingPermissions != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("opened", PermissionUtil.hasPermissions(permissions));
            pendingResult.success(params);
            pendingResult = null;
            pendingPermissions = null;
            return true;
        }
        return false;
    }
}
