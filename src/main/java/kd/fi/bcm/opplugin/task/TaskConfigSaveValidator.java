/*
 * Validates a task configuration before it is saved and attaches at most one error message to the
 * first data entity. validate reads that entity, then runs checks in a fixed order: required
 * fields, then the time, warning and predecessor rules for two task types, then the code format,
 * then uniqueness of code and name within the model and catalog. Each helper returns an empty
 * string when its rule holds or a localized message when it fails. showWarningMessage turns a
 * non-empty message into a validator error, and validate returns at the first one, so later checks
 * assume the earlier ones passed.
 */
package kd.fi.bcm.opplugin.task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.task.TaskUtil;
import kd.fi.bcm.common.enums.TaskTypeEnum;

/**
 * 任务配置保存校验
 *
 */
public class TaskConfigSaveValidator extends AbstractValidator {

    /**
     * Only dataEntities[0] is read, so with several entities in one save only the first is
     * validated. msg is one shared builder, but because validate returns after the first error, it
     * holds only one message when the error is added.
     */
    public void validate() {
        StringBuilder msg = new StringBuilder();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject dot = dataEntities[0].getDataEntity();
        String saveType = dot.getString("savetype");
        String number = dot.getString("number");
        String name = dot.getString("name");
        // The model value must be a numeric string; if it is empty or not a number, parseLong
        // throws before any field check runs.
        long modelId = Long.parseLong(dot.getString("model"));
        //非空检查
        boolean isError = showWarningMessage(msg, checkNullField(dot), dataEntities, dot);
        if (isError) {
            return;
        }
        // The time and warning checks below rely on checkNullField having already rejected a null
        // start or end time for the same two task types, so before() and compareDate receive
        // non-null dates.
        int taskType = dot.getInt("tasktype");
        //任务类型3和5的时间与前置检查
        if (taskType == TaskTypeEnum.REPORT.getValue() || taskType == 5) {
            //检查结束时间是否晚于开始时间
            String message = checkEndAndStartTime(dot);
            isError = showWarningMessage(msg, message, dataEntities, dot);
            if (isError) {
                return;
            }
            //检查预警时间
            message = warningTimeCheck(dot);
            isError = showWarningMessage(msg, message, dataEntities, dot);
            if (isError) {
                return;
            }
            //前置检查
            message = checkCirclePre(dot);
            isError = showWarningMessage(msg, message, dataEntities, dot);
            if (isError) {
                return;
            }
            //检查结束时间是否晚于后置任务开始时间
            message = isEndTimeLatedToPredStart(dot);
            isError = showWarningMessage(msg, message, dataEntities, dot);
            if (isError) {
                return;
            }

        }

        //校验编码
        String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
        // The lookahead rejects a leading underscore. The extra conditions reject a leading dot or
        // hyphen and consecutive dots, for example "a.b" passes while "a..b", ".a", "-a" and "_a"
        // fail.
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if(!matcher.matches()||number.contains("..")||number.startsWith(".")||number.startsWith("-")){
            showWarningMessage(msg, ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，"
                    + "不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                "TaskConfigSaveValidator_0", "fi-bcm-opplugin"), dataEntities,dot);
            return;
        }
        // The code uniqueness check is skipped when the save type is "edit", but the name check
        // below runs in every mode.
        if (!"edit".equals(saveType)) {
            boolean isNumberUsed = isNumberUsed(number, modelId, "bcm_taskconfig");
            if (isNumberUsed) {
                showWarningMessage(msg, ResManager.loadKDString("\"编码\"已存在。",
                    "TaskConfigSaveValidator_15", "fi-bcm-opplugin"), dataEntities, dot);
                return;
            }
        }
        boolean isNameUsed = isNameUsed(name, modelId, "bcm_taskconfig");
        if (isNameUsed) {
            showWarningMessage(msg, ResManager.loadKDString("\"名称\"已存在。",
                "TaskConfigSaveValidator_2", "fi-bcm-opplugin"), dataEntities, dot);
            return;
        }
        DynamicObjectCollection templates = (DynamicObjectCollection) dot.get("reporttemplates");

    }

    /**
     * 展示错误信息 返回是否有错误
     *
     * @param msg
     * @param foundmsg
     * @param dataEntities
     * @param dot
     * @return
     */
    private boolean showWarningMessage(StringBuilder msg, String foundmsg, ExtendedDataEntity[] dataEntities, DynamicObject dot) {
        // An empty or null message means the check passed and nothing is recorded. Otherwise the
        // message is appended to the shared builder and the whole builder text is reported.
        if (!StringUtils.isEmpty(foundmsg)) {
            msg.append(foundmsg);
            addErrorMessage(dataEntities[0], msg.toString());
            return true;
        }
        return false;
    }

    /**
     * 判断编码唯一性
     *
     * @param number
     * @param modelId
     * @param entityName
     * @return
     */
    private boolean isNumberUsed(String number, long modelId, String entityName) {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject dot = dataEntities[0].getDataEntity();
        // The "!=" filter on tablefkid leaves out the record being saved, so re-saving a task with
        // its own code does not count as a clash. The match is limited to the same model and task
        // catalog.
        QFilter filter1 = new QFilter("number", "=", number);
        QFilter filter2 = new QFilter("model.id", "=", modelId);
        QFilter filter3 = new QFilter("id", "!=", dot.getLong("tablefkid"));
        QFilter filter4 = new QFilter("taskcatalog.id", "=", dot.getLong("taskcatalog"));
        QFilter[] qFilters = new QFilter[]{filter1, filter2, filter3, filter4};
        boolean isNumberUsed = QueryServiceHelper.exists(entityName, qFilters);

        // When no sibling task uses the code, it is also compared with the code of the task's own
        // catalog, so a task cannot share its catalog's code.
        if (!isNumberUsed) {
            filter1 = new QFilter("number", "=", number);
            filter2 = new QFilter("id", "=", dot.getLong("taskcatalog"));
            qFilters = new QFilter[]{filter1, filter2};
            isNumberUsed = QueryServiceHelper.exists("bcm_taskcatalog", qFilters);
        }
        return isNumberUsed;
    }

    /**
     * 判断名称唯一性
     *
     * @param name
     * @param modelId
     * @param entityName
     * @return
     */
    private boolean isNameUsed(String name, long modelId, String entityName) {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject dot = dataEntities[0].getDataEntity();
        // Uses the same scope as the code check (same model, same catalog, excluding this record),
        // but it does not compare against the catalog's name.
        QFilter filter1 = new QFilter("name", "=", name);
        QFilter filter2 = new QFilter("model.id", "=", modelId);
        QFilter filter3 = new QFilter("id", "!=", dot.getLong("tablefkid"));
        QFilter filter4 = new QFilter("taskcatalog.id", "=", dot.getLong("taskcatalog"));
        QFilter[] qFilters = new QFilter[]{filter1, filter2, filter3, filter4};
        boolean isNameUsed = QueryServiceHelper.exists(entityName, qFilters);

        return isNameUsed;
    }

    /**
     * 预警时间检查
     *
     * @param dynamicObject
     */
    private String warningTimeCheck(DynamicObject dynamicObject) {
        String message = "";
        // Mode 2 checks a number of remaining days and mode 3 checks an explicit warning date. Any
        // other value skips the check and returns an empty string.
        int value = dynamicObject.getInt("radiogroupfield");
        if (value == 2) {
            int leftWarningTime = dynamicObject.getInt("integerfield");
            if (leftWarningTime < 1) {
                return ResManager.loadKDString("计划耗时剩余天数不能小于1。",
                    "TaskConfigSaveValidator_3", "fi-bcm-opplugin");

            }
            int planUseTime = dynamicObject.getInt("planusetime");
            // The remaining-days threshold must lie between 1 and the planned duration inclusive,
            // for example a planned duration of 5 allows 1 to 5, and 6 is rejected.
            if (leftWarningTime > planUseTime) {
                return ResManager.loadKDString("开始预警剩余天数只可小于或等于当前任务的计划耗时。",
                    "TaskConfigSaveValidator_4", "fi-bcm-opplugin");
            }
        } else if (value == 3) {
            Date warningBeginDate = dynamicObject.getDate("datefield");
            Date startTime = dynamicObject.getDate("starttime");
            Date endTime = dynamicObject.getDate("endtime");
            if (warningBeginDate == null) {
                return ResManager.loadKDString("请填写开始预警时间。",
                    "TaskConfigSaveValidator_51", "fi-bcm-opplugin");
            }
            // The warning date is rejected when compareDate against the start time is -1 or lower
            // or against the end time is 1 or higher, so a date equal to either bound passes.
            if (TaskUtil.compareDate(warningBeginDate, startTime) <= -1 || TaskUtil.compareDate(warningBeginDate, endTime) >= 1) {
                return ResManager.loadKDString("预警开始日期需在当前任务的开始时间和结束时间之间。",
                    "TaskConfigSaveValidator_5", "fi-bcm-opplugin");
            }
        }
        return message;
    }

    /**
     * 检查结束时间是否晚于当前任务的开始时间
     *
     * @param dynamicObject
     */
    private String checkEndAndStartTime(DynamicObject dynamicObject) {
        String message = "";
        Date startTime = dynamicObject.getDate("starttime");
        Date endTime = dynamicObject.getDate("endtime");
        // A start time equal to the end time is accepted, so a task may start and end at the same
        // moment.
        if (startTime.before(endTime) || startTime.equals(endTime))
            return message;
        else {
            return ResManager.loadKDString("结束时间不可早于当前任务的开始时间。",
                "TaskConfigSaveValidator_6", "fi-bcm-opplugin");
        }
    }

    /**
     * 检查任务前置任务是否自己的前置任务--前置循环
     *
     * @param dynamicObject
     */
    private String checkCirclePre(DynamicObject dynamicObject) {
        DynamicObjectCollection dcs = dynamicObject.getDynamicObjectCollection("pretasks");
        for (DynamicObject dy : dcs) {
            // For each predecessor row, the value at property index 1 is the referenced task, and
            // its id is passed with this task's tablefkid to TaskUtil.isCirclePre. The loop stops
            // at the first row reported as circular.
            boolean isCirclePre = TaskUtil.isCirclePre(dynamicObject.getLong("tablefkid"), ((DynamicObject) dy.get(1)).getLong("id"), this.getClass().getName());
            if (isCirclePre) {
                return ResManager.loadKDString("不可循环前置，请修改当前任务的前置任务后重试。",
                    "TaskConfigSaveValidator_7", "fi-bcm-opplugin");
            }
        }
        return "";
    }

    /**
     * 非空检查
     *
     * @param dynamicObject
     * @return
     */
    private String checkNullField(DynamicObject dynamicObject) {
        int taskType = dynamicObject.getInt("tasktype");
        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        // The checks run in order (code, name, then the type-specific fields), and only the first
        // missing field is reported.
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("\"编码\"不能为空。",
                "TaskConfigSaveValidator_8", "fi-bcm-opplugin");
        }
        if (StringUtils.isEmpty(name)) {
            return ResManager.loadKDString("\"名称\"不能为空。",
                "TaskConfigSaveValidator_9", "fi-bcm-opplugin");
        }
        if (taskType == TaskTypeEnum.REPORT.getValue() || taskType == 5) {
            DynamicObjectCollection reporttemplates = dynamicObject.getDynamicObjectCollection("reporttemplates");
            Date starttime = dynamicObject.getDate("starttime");
            Date endtime = dynamicObject.getDate("endtime");
            int planusetime = dynamicObject.getInt("planusetime");
            // A null template collection passes this check, and only an existing but empty
            // collection is rejected.
            if (reporttemplates != null && reporttemplates.size() == 0) {
                return ResManager.loadKDString("\"报表模板\"不能为空。",
                    "TaskConfigSaveValidator_10", "fi-bcm-opplugin");
            }
            if (starttime == null) {
                return ResManager.loadKDString("\"开始时间\"不能为空。",
                    "TaskConfigSaveValidator_11", "fi-bcm-opplugin");
            }
            if (endtime == null) {
                return ResManager.loadKDString("\"结束时间\"不能为空。",
                    "TaskConfigSaveValidator_12", "fi-bcm-opplugin");
            }
            // A planned duration of 0 is treated as not filled in, because getInt gives 0 for an
            // unset integer field.
            if (planusetime == 0) {
                return ResManager.loadKDString("\"计划耗时\"不能为空。",
                    "TaskConfigSaveValidator_13", "fi-bcm-opplugin");
            }


        }
        return "";
    }

    private String isEndTimeLatedToPredStart(DynamicObject dynamicObject) {
        Date endtime = dynamicObject.getDate("endtime");
        // Finds the tasks that list this task as a predecessor by matching taskforpre.id to this
        // record's tablefkid. When there are none, the rule does not apply.
        QFilter filter = new QFilter("taskforpre.id", "=", dynamicObject.getLong("tablefkid"));
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_taskforpre", "taskconfig", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(dys)) return "";
        else {
            Date previousStartTime = null;
            List<Long> ids = dys.stream().map(dy -> dy.getLong("taskconfig")).collect(Collectors.toList());
            filter = new QFilter("id", "in", ids);
            dys = QueryServiceHelper.query("bcm_taskconfig", "starttime", new QFilter[]{filter});
            // Keeps the earliest start time among those dependent tasks, and a later row replaces
            // the current minimum when compareDate reports it as equal or earlier.
            for (DynamicObject dy : dys) {
                Date starttime = dy.getDate("starttime");
                if (previousStartTime == null) previousStartTime = starttime;
                else {
                    if (TaskUtil.compareDate(previousStartTime, starttime) >= 0) {
                        previousStartTime = starttime;
                    }
                }
            }
            // If the earliest dependent start compares before this task's end, the save is
            // refused. For example, dependents starting on day 10 and day 7 with this task ending
            // on day 8 give a minimum of day 7, which is earlier than day 8, so the save is
            // rejected and the message shows day 7 as a yyyy-MM-dd date.
            if (TaskUtil.compareDate(previousStartTime, endtime) < 0) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                String dateString = formatter.format(previousStartTime);
                return String.format(ResManager.loadKDString("该任务已被其他任务前置，结束时间不可晚于%s。",
                    "TaskConfigSaveValidator_14", "fi-bcm-opplugin"), dateString);
            } else return "";
        }
    }

}
