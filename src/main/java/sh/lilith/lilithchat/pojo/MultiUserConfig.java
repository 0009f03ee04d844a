/*
 * Stores, per user id, one last_common_msg_id value as an ActiveAndroid row; userid is the unique
 * key with REPLACE, so saving for an existing user overwrites that user's row.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "multi_user_config")
public class MultiUserConfig extends Model {
    @Column(name = "userid", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"UNX_multi_user_config"})
    public long userId;
    @Column(name = "last_common_msg_id")
    public long lastCommonMsgId;
}
