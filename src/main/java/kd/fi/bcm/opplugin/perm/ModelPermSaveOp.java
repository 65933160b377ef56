/*
 * Writes operation-log entries when a model administrator record is saved, and fills its username
 * field with the administrators' names. Inside the transaction it loads the stored version of the
 * first record, compares the user numbers in its modelpermentry rows with the new rows, and logs
 * added users, removed users, or a no-change message. The first new user's localized name object
 * serves as a working buffer: every other user's name is joined into it per locale, the result is
 * truncated and stored in username, and the original values are then written back.
 */
package kd.fi.bcm.opplugin.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.opplugin.AbstractBcmBaseOpServicePlugin;

/**
 * @Description 模型权限保存操作插件
 */
public class ModelPermSaveOp extends AbstractBcmBaseOpServicePlugin {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // Only the first data entity is handled; any other entities in the same operation get no
        // log entry and no username.
        DynamicObject modelPerm = e.getDataEntities()[0];

        // Loads the stored record with the same id, which gives the administrator list as it was
        // before this save.
        DynamicObject oldPerm = BusinessDataServiceHelper.loadSingle(modelPerm.getLong("id"), modelPerm.getDynamicObjectType());

        DynamicObjectCollection newPermEntry = modelPerm.getDynamicObjectCollection("modelpermentry");
        List<AppLogInfo> logInfoList = new ArrayList<>(10);
        //旧的 number -> name
        Map<String, String> oldMap = new HashMap<>(16);
        //新的 number
        Set<String> newPermNum = new HashSet<>(16);
        oldPerm.getDynamicObjectCollection("modelpermentry").forEach(oldEntry -> {
            DynamicObject oldUser = oldEntry.getDynamicObject("eusers");
            if (oldUser != null) {
                oldMap.put(oldUser.getString("number"), oldUser.getString("name"));
            }
        });
        // Takes the first new user's name object itself, which the loop below changes in place.
        // get(0) needs at least one entry row, which ModelPermSaveValidator requires.
        OrmLocaleValue localeValue = (OrmLocaleValue) newPermEntry.get(0).getDynamicObject("eusers").get("name");
        Map<String, String> localeValueMap = new HashMap<>(localeValue.size());
        Iterator<Map.Entry<String, String>> localeIte = localeValue.entrySet().iterator();
        StringBuilder addDesc = new StringBuilder();

        // Keeps each locale's original name of the first user so the shared object can be restored
        // at the end.
        while (localeIte.hasNext()) {
            Map.Entry<String, String> next = localeIte.next();
            localeValueMap.put(next.getKey(), next.getValue());
        }
        for (int i = 0; i < newPermEntry.size(); i++) {
            DynamicObject dynamicObject = newPermEntry.get(i);
            DynamicObject user = dynamicObject.getDynamicObject("eusers");
            newPermNum.add(user.getString("number"));
            String number = user.getString("number");
            OrmLocaleValue name = (OrmLocaleValue) user.get("name");

            // A user number that is not in the stored record counts as added. For example, number
            // "001" appends "001-", then the name object's string form, then a space.
            if (!oldMap.containsKey(user.getString("number"))) {
                addDesc.append(number);
                addDesc.append("-");
                addDesc.append(name);
                addDesc.append(" ");
            }

            // Row 0 is skipped because its name already is the buffer. For each later user, every
            // locale is appended after "、", so names A and then B in one locale become "A、B".
            if (i != 0) {
                Iterator<Map.Entry<String, String>> iterator = name.entrySet().iterator();
                while (iterator.hasNext()) {
                    StringBuilder sb = new StringBuilder(3);
                    Map.Entry<String, String> next = iterator.next();
                    String key = next.getKey();
                    String value = next.getValue();
                    // A locale missing from the first user yields null here; then only this
                    // user's name starts the list.
                    String joinedNames = localeValue.get(key);
                    if (joinedNames != null) {
                        sb.append(joinedNames).append("、");
                    }
                    sb.append(value);
                    localeValue.setItem(key, sb.toString());
                }
            }
        }
        OpNameMultiLangEnumBridge op1 = new OpNameMultiLangEnumBridge("指定管理员","ModelPermSaveOp_0",
                "fi-bcm-opplugin", "Designated Administrator");
        OpNameMultiLangEnumBridge op2 = new OpNameMultiLangEnumBridge("移除管理员","ModelPermSaveOp_1",
                "fi-bcm-opplugin", "Remove administrator");
        // The model label is the show number plus the name, or the fidmmodel number and name for
        // FAR and FIDM applications. The label and each description are cut to 100 characters plus
        // "...".
        String modelName = oldPerm.getString("model.shownumber") + " " + oldPerm.getString("model.name");
        String app = oldPerm.getString("app");
        if(ApplicationTypeEnum.FAR.getNumber().equals(app) || ApplicationTypeEnum.FIDM.getNumber().equals(app)){
            modelName = oldPerm.getString("fidmmodel.number") + " " + oldPerm.getString("fidmmodel.name");
        }
        modelName = modelName.length() > 100 ? modelName.substring(0, 100)+"..." : modelName;
        String addDescStr = addDesc.length() > 100 ? addDesc.substring(0, 100)+"..." : addDesc.toString();
        if (addDescStr.length() > 0) {
            //日志：“%1$s”，指定管理员“%2$s”成功。
            logInfoList.add(OperationLogUtil.buildLogInfo(op1, new OPDescMultiLangEnumBridge("“%1$s”，指定管理员“%2$s”成功。",
                    "ModelPermSaveOp_2","fi-bcm-opplugin", OPDescMultiLangEnumBridge.genBridgeArgs(
                    new String[]{
                            modelName,
                            addDescStr}
            )), null, billEntityType.getName()));
        }
        //移除的
        StringBuilder removeDes = new StringBuilder();
        // A stored user number that is missing from the new rows counts as removed and is
        // formatted the same way as an addition.
        oldMap.forEach((permNum, permName)-> {
            if (!newPermNum.contains(permNum)) {
                removeDes.append(permNum);
                removeDes.append("-");
                removeDes.append(permName);
                removeDes.append(" ");
            }
        });
        String removeDesStr = removeDes.length() > 100 ? removeDes.substring(0, 100)+"..." : removeDes.toString();
        if (removeDesStr.length() > 0) {
            //日志：“%1$s”，移除管理员“%2$s”成功。
            logInfoList.add(OperationLogUtil.buildLogInfo(op2, new OPDescMultiLangEnumBridge("“%1$s”，移除管理员“%2$s”成功。",
                    "ModelPermSaveOp_3","fi-bcm-opplugin", OPDescMultiLangEnumBridge.genBridgeArgs(
                    new String[]{
                            modelName,
                            removeDesStr}
            )), null, billEntityType.getName()));
        }
        // When nothing was added or removed, one message under the assign-administrator operation
        // name records a save with no change.
        if (addDescStr.length() == 0 && removeDesStr.length() == 0) {
            //日志：%1$s，指定管理员成功，无管理员变动。
            logInfoList.add(OperationLogUtil.buildLogInfo(op1, new OPDescMultiLangEnumBridge("%1$s，指定管理员成功，无管理员变动。",
                    "ModelPermSaveOp_4","fi-bcm-opplugin", OPDescMultiLangEnumBridge.genBridgeArgs(
                    new String[]{
                            modelName}
            )), null, billEntityType.getName()));
        }
        // Locale values longer than 50 characters become their first 45 characters plus "...", so
        // a 60-character joined name ends up 48 characters long.
        Iterator<Map.Entry<String, String>> iterator = localeValue.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            String value = next.getValue();
            if (value.length() > 50) {
                value = value.substring(0, 45) + "...";
            }
            localeValue.setItem(key, value);
        }
        // All collected entries, at most two, are written in one batch call.
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        logService.addBatchLog(logInfoList);
        // A copy of the joined, truncated names is stored in the record's username field.
        modelPerm.set("username", new OrmLocaleValue(localeValue));
        // Runs after username has been set. Each locale of the first user's name object is put
        // back from localeValueMap, and a locale that only later users had is set to null.
        Iterator<Map.Entry<String, String>> reassignIte = localeValue.entrySet().iterator();
        while (reassignIte.hasNext()) {
            Map.Entry<String, String> next = reassignIte.next();
            localeValue.setItem(next.getKey(), localeValueMap.get(next.getKey()));
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ModelPermSaveValidator());
    }
}
