/*
 * Derives a check string for a licence row from its key fields.
 */
package kd.taxc.license;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.Hashing;

import kd.bos.dataentity.entity.DynamicObject;

public class LicenseGroupUtil {

    /**
     * 许可行的校验密码：组织、许可组、统一社会信用代码、许可状态和版本的 SHA-256 摘要（十六进制）
     */
    public static String password(DynamicObject license, String groupId) {
        // Parts are joined by "|", and String.join writes a null part as the text null, so a
        // missing field still hashes without throwing.
        String text = String.join("|", license.getString("orgid.id"), groupId, license.getString("unifiedsocialcode"),
                license.getString("licensestatus"), license.getString("ver"));
        // Guava renders the digest as 64 lowercase hex characters.
        return Hashing.sha256().hashString(text, StandardCharsets.UTF_8).toString();
    }
}
