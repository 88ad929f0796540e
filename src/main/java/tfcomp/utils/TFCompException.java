package tfcomp.utils;

/**
 * TFCompanion exception: what failed (id), the details (info)
 * and what the user may do about it (msg)
 */
public class TFCompException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String info;
    private final String msg;

    public TFCompException(String id, String info, String msg) {
        // getMessage() holds only id and info. msg, the user advice, is available only through
        // getMsg().
        super(id + ": " + info);
        this.id = id;
        this.info = info;
        this.msg = msg;
    }

    public String getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public String getMsg() {
        return msg;
    }
}
