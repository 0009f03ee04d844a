/*
 * Exposes the shared UserInfoCache to React Native JavaScript under the module name
 * LLCGroupMemberAndAvatarManager. Each method turns bridge arguments into GroupMemberInfo or
 * UserBasicInfo objects, hands them to the cache and then settles the Promise. Bridge arguments
 * arrive as ReadableMap or ReadableArray, and numeric ids arrive as doubles that are cast to long.
 * The write methods resolve true as soon as the cache call returns. refreshUserInfo,
 * requestUserInfos and getUserInfoModelsByChannelId resolve only from their callbacks. Lookups
 * resolve null when nothing is found, and no method here ever rejects its Promise.
 */
package sh.lilith.lilithchat.react.db;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.session.UserSession;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.common.api.ApiEndpoints;
import sh.lilith.lilithchat.lib.cache.ResponseCallback;
import sh.lilith.lilithchat.pojo.GroupMemberInfo;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class RNGroupMemberAndAvatarManagerWrapper extends ReactContextBaseJavaModule {

    public RNGroupMemberAndAvatarManagerWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module through NativeModules by this string, so renaming it
        // breaks every JS caller.
        return "LLCGroupMemberAndAvatarManager";
    }

    /**
     * Builds two independent lists and passes both to requestMissingUsers in one call, so the two
     * JS arrays need not have the same length or line up by index. The promise resolves true right
     * after that hand-off, so it does not mean any fetch has finished.
     */
    @ReactMethod
    public void addOrUpdateGroupMembersAndUserInfos(ReadableArray groupMembers, ReadableArray userInfos, boolean overwriteExiting, final Promise promise){
        List<GroupMemberInfo> memberInfoList = new ArrayList<>();
        for(int i = 0; i < groupMembers.size(); i++){
            // Null slots and entries that are not maps are skipped without notice, so [null, {…},
            // 5] yields a one-element list and getMap is only called on real maps.
            if(!groupMembers.isNull(i) && groupMembers.getType(i) == ReadableType.Map){
                ReadableMap readableMap = groupMembers.getMap(i);
                GroupMemberInfo info = new GroupMemberInfo();
                info.updateFromMap(readableMap);
                memberInfoList.add(info);
            }
        }

        List<UserBasicInfo> newUserInfos  = new ArrayList<>();
        for(int i = 0; i < userInfos.size(); i++){
            if(!userInfos.isNull(i) && userInfos.getType(i) == ReadableType.Map){
                ReadableMap readableMap = userInfos.getMap(i);
                UserBasicInfo userInfo = new UserBasicInfo();
                userInfo.updateFromMap(readableMap);
                newUserInfos.add(userInfo);
            }
        }

        UserInfoCache.getInstance().requestMissingUsers(memberInfoList, newUserInfos, overwriteExiting);
        promise.resolve(true);
    }

    @ReactMethod
    public void addOrUpdateGroupMemberAndUserInfo(ReadableMap gm, ReadableMap u, boolean overwrite, Promise promise){
        GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
        groupMemberInfo.updateFromMap(gm);

        UserBasicInfo userInfo = new UserBasicInfo();
        userInfo.updateFromMap(u);
        UserInfoCache.getInstance().fetchMissingUsers(groupMemberInfo, userInfo, overwrite);
        promise.resolve(true);
    }

    @ReactMethod
    public void addOrUpdateUserInfo(ReadableMap u, Promise promise){
        // Any exception from parsing or storing is printed and swallowed, and the promise still
        // resolves true, so JS cannot tell a failed update from a successful one.
        try{
            UserBasicInfo userInfo = new UserBasicInfo();
            userInfo.updateFromMap(u);
            UserInfoCache.getInstance().updateUserInfo(userInfo);
        }catch (Exception e){
            e.printStackTrace();
        }
        promise.resolve(true);
    }

    /**
     * JS numbers reach the bridge as doubles, so the id is cast to long and any fraction is
     * dropped. The promise resolves only when the cache callback fires, with the user's map or
     * null.
     */
    @ReactMethod
    public void refreshUserInfo(double uid, final Promise promise){
        UserInfoCache.getInstance().fetchUserInfo((long) uid, new UserInfoCache.UserInfoCallback() {
            @Override
            public void onResult(UserBasicInfo userBasicInfo) {
                if(userBasicInfo != null){
                    promise.resolve(userBasicInfo.toWritableMap());
                }else{
                    promise.resolve(null);
                }
            }
        });
    }

    /**
     * Ids read as 0 are dropped. Each remaining id becomes a UserBasicInfo with only userId set.
     * The promise resolves true from onDone, so JS waits for the load itself, and the result
     * carries no user data.
     */
    @ReactMethod
    public void requestUserInfos(ReadableArray userIds, final Promise promise){
        List<UserBasicInfo> userInfos = new ArrayList<>();
        for(int i = 0; i < userIds.size(); i++){
            long uid = ReactMapFactory.readUserId(userIds, i);
            if(uid != 0){
                UserBasicInfo userBasicInfo = new UserBasicInfo();
                userBasicInfo.userId = uid;
                userInfos.add(userBasicInfo);
            }
        }

        UserInfoCache.getInstance().loadUsers(userInfos, true, new UserInfoCache.UserInfoLoadCallback() {
            @Override
            public void onDone() {
                promise.resolve(true);
            }
        });
    }

    /**
     * JS passes channelId first, but getGroupMember takes uid first, so the arguments are swapped
     * here on purpose.
     */
    @ReactMethod
    public void getGroupMemberInfoModel(double channelId, double uid, Promise promise){
        GroupMemberInfo groupMemberInfo = UserInfoCache.getInstance().getGroupMember((long)uid, (long)channelId);
        if(groupMemberInfo != null){
            promise.resolve(groupMemberInfo.toWritableMap());
        }else{
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void getUserInfoModel(double userId, Promise promise){
        UserBasicInfo userBasicInfo = UserInfoCache.getInstance().getUserInfo((long)userId);
        if(userBasicInfo != null){
            promise.resolve(userBasicInfo.toWritableMap());
        }else{
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void getUserInfoModels(ReadableArray userIds, Promise promise){
        WritableArray writableArray = UserInfoCache.getInstance().getUserInfoMaps(userIds);
        promise.resolve(writableArray);
    }

    /**
     * Resolves one map with shouldShowDeleteBtn, userInfoArray, uidRoleMap and uidList, plus
     * channelName when the reply has a name. If requestState is not 0 or result is null, the map
     * still resolves. In that case shouldShowDeleteBtn is false, uidRoleMap and uidList are empty
     * and userInfoArray is null.
     */
    @ReactMethod
    public void getUserInfoModelsByChannelId(double channelId, boolean ifIncludeExtra, final Promise promise){
        ApiEndpoints.fetchChannelInfo((long) channelId, ifIncludeExtra, new ResponseCallback<JSONObject>(){
            @Override
            public void onResponse(JSONObject result, boolean ifFromCache, int httpStatus, int requestState, String msg) {
                WritableMap writableMap = ReactMapFactory.createMap();

                // If the factory yields no map, the promise resolves null instead of a partial
                // result.
                if(writableMap == null) {
                    promise.resolve(null);
                    return;
                }

                WritableMap uidRoleMap = ReactMapFactory.createMap();
                WritableArray uidArray = ReactMapFactory.createArray();
                // Stays null unless the reply holds a members array, and is then sent to JS as
                // null.
                WritableArray userInfoArray = null;

                boolean isMyselfGroupOwner = false;

                if(requestState == 0 && result != null) {
                    JSONArray members = null;
                    if(result.has("members")) {
                        members = result.optJSONArray("members");
                    }
                    if(members != null) {
                        List<UserBasicInfo> userInfos = new ArrayList<>();
                        for (int i = 0; i < members.length(); i++) {
                            JSONObject memberObj = members.optJSONObject(i);
                            // A member missing either uid or role is left out of uidRoleMap,
                            // uidList and the load request alike.
                            if(memberObj.has("uid") && memberObj.has("role")) {
                                int role = memberObj.optInt("role");
                                long uid = memberObj.optLong("uid");
                                if(uidRoleMap != null) {
                                    // WritableMap keys are strings, so the uid is written in
                                    // decimal: uid 1234 with role 1 becomes {"1234": 1}.
                                    uidRoleMap.putInt(String.valueOf(uid), role);
                                }
                                if(uidArray != null) {
                                    // The bridge has no long type, so uids are pushed as doubles,
                                    // in the order of the members array.
                                    uidArray.pushDouble(uid);
                                }
                                UserBasicInfo userBasicInfo = new UserBasicInfo();
                                userBasicInfo.userId = uid;
                                userInfos.add(userBasicInfo);

                                // role 1 marks the group owner
                                if(UserSession.getInstance().getUser().uid == userBasicInfo.userId && role == 1) {
                                    isMyselfGroupOwner = true;
                                }
                            }
                        }

                        // The null callback means nothing waits for this load. The next line reads
                        // the cache straight away with the collected uids.
                        UserInfoCache.getInstance().loadUsers(userInfos, true, null);

                        userInfoArray = UserInfoCache.getInstance().getUserInfoMaps(uidArray);
                    }

                    if(result.has("name")) {
                        writableMap.putString("channelName", result.optString("name"));
                    }
                }

                boolean shouldShowDeleteBtn = isMyselfGroupOwner;

                writableMap.putBoolean("shouldShowDeleteBtn", shouldShowDeleteBtn);
                writableMap.putArray("userInfoArray", userInfoArray);

                writableMap.putMap("uidRoleMap", uidRoleMap);
                writableMap.putArray("uidList", uidArray);
                promise.resolve(writableMap);
            }
        });
    }
}
