// Stand-in of the host platform's ErrorCode: the module only creates it from a code and a message.
package kd.bos.exception;

public class ErrorCode {

    public ErrorCode(String code, String message) {
    }
}
