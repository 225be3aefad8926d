// Stands in for the IKRisk SDK (the app maker's risk-control SDK, not public): no risk service
// here, so a whitewash always fails ("not available") and there is no man-machine verifier.
package com.inke.ikrisk;

import com.inke.ikrisk.whitewashing.abstraction.WhitewashCallback;
import com.inke.ikrisk.whitewashing.abstraction.WhitewashRequest;

public final class IKRisk {
    private static final IKRisk INSTANCE = new IKRisk();

    public static IKRisk getInstance() {
        return INSTANCE;
    }

    public void whitewash(WhitewashRequest request, WhitewashCallback callback) {
        callback.onFailed(-1, "IKRisk is not available");
    }

    public <T> T findManMachineVerifier(Class<T> type) {
        return null;
    }
}
