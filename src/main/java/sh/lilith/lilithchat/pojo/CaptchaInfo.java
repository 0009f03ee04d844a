/*
 * Plain holder filled through its setters. shouldTriggerNow is true only for trigger type 1, so
 * the default 0 and every other value give false.
 */
package sh.lilith.lilithchat.pojo;

/** A captcha the IM server asks for: when to show it (trigger type 1: at once), the provider and its context. */
public class CaptchaInfo {
    private int triggerType;
    private String providerType;
    private String ext;

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public String getProviderType() {
        return providerType;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getExt() {
        return ext;
    }

    public boolean shouldTriggerNow() {
        return triggerType == 1;
    }
}
