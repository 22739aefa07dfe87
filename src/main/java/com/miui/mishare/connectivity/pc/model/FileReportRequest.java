/*
 * Raw envelope with no fields of its own, sent as the body of the verify and report POSTs.
 */
package com.miui.mishare.connectivity.pc.model;

public class FileReportRequest extends BaseResponse {
}
