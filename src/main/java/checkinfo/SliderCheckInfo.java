package checkinfo;

/**
 * The result of a slider captcha, sent with a code request.
 */
public class SliderCheckInfo {
    /**
     * Both come from the slider captcha and are sent on as they came.
     */
    public String black_box;
    public String validate_token;
}
