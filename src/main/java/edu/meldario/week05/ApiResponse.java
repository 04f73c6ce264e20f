/*
 * The JSON envelope of every answer: a code, a message and the data. Success is code OK, the same
 * envelope the simulator answers with; errors are built by ApiErrors with null data.
 */
package edu.meldario.week05;

public record ApiResponse<T>(String code, String message, T data) {
    public static <T> ApiResponse<T> ok(T data) {
        return new ApiResponse<>("OK", "操作成功。", data);
    }
}
