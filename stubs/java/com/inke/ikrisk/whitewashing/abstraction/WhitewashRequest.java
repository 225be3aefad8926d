// Stands in for the IKRisk SDK's whitewash request (see com.inke.ikrisk.IKRisk).
package com.inke.ikrisk.whitewashing.abstraction;

public class WhitewashRequest {
}
