package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.opplugin.dimension.DimensionMemberSaveOp;
import kd.fi.bcm.opplugin.dimension.ModelDeleteOp;

/**
 * 维度与维度成员数据包的公共处理
 */
public class DimensionServiceHelper {

	private static final String USERDEFINED_TREE = "bcm_userdefinedmembertree";

	static final String MYCOMPANY_TREE = "bcm_mycompanymembertree";

	/**
	 * Matches v('...') with no quote inside and captures the coordinate list.
	 */
	private static final Pattern CELL = Pattern.compile("v\\('([^']*)'\\)");

	/**
	 * Fills the saved status, the enabled flag, create and modify time and the current user on a packet
	 * built in code (tree rows: no org).
	 */
	public static void initDimensionDyObject(DynamicObject dy) {
		// Status and enable are stored as text codes.
		dy.set("status", "C");
		dy.set("enable", "1");
		Date now = new Date();
		dy.set("createtime", now);
		dy.set("modifytime", now);
		// The user is a reference object with only the id set.
		DynamicObject user = ORM.create().newDynamicObject("bos_user");
		user.set("id", RequestContext.get().getUserId());
		dy.set("creator", user);
		dy.set("modifier", user);
	}

	/**
	 * The same plus the current org, for member rows.
	 */
	public static void initDimensionDyObjectWithOrg(DynamicObject dy) {
		DimensionMemberSaveOp.initDimensionDyObjectWithOrg(dy);
	}

	/**
	 * Stamps the current user and time as the last modification.
	 */
	public static void assemModifyField(DynamicObject dy) {
		// The modifier is set to the user id value itself.
		dy.set("modifier", RequestContext.get().getCurrUserId());
		dy.set("modifytime", new Date());
	}

	/**
	 * Marks the parent node as no longer a leaf. When the tree entity is not given, it is the member tree of
	 * the model that holds the parent id.
	 */
	public static void updateParentIsLeaf(String treeEntity, long modelId, long parentId) {
		// A parent id of 0 means a root node with no parent, so there is nothing to update.
		if (parentId == 0L) {
			return;
		}
		String entity = treeEntity;
		if (StringUtils.isEmpty(entity)) {
			// Each member tree of the model is searched. When the id is in none of them, nothing
			// changes.
			entity = findTreeEntityOf(modelId, parentId);
			if (entity == null) {
				return;
			}
		}
		DynamicObject parent = BusinessDataServiceHelper.loadSingle(entity, "isleaf", new QFilter("id", "=", parentId).toArray());
		// The node is saved only while it is still a leaf, so repeated calls write nothing.
		if (parent != null && parent.getBoolean("isleaf")) {
			parent.set("isleaf", false);
			SaveServiceHelper.save(new DynamicObject[] {parent});
		}
	}

	/**
	 * A new dimension is chosen in no report template yet: with addToTemplates, the dimension setting of each
	 * template of the model gets it as a view dimension on its "None" member.
	 */
	public static void afterCreateDim(long modelId, long dimId, long noneMemberId, boolean addToTemplates) {
		if (!addToTemplates) {
			return;
		}
		DynamicObject[] settings = BusinessDataServiceHelper.load("bcm_template_dimsetting", "id,viewentry",
				new QFilter("model", "=", modelId).toArray());
		for (DynamicObject setting : settings) {
			// Every template dimension setting of the model gets a new view row; all settings are
			// saved together after the loop.
			DynamicObject row = setting.getDynamicObjectCollection("viewentry").addNew();
			row.set("viewdimension", dimId);
			row.set("viewmemb", noneMemberId);
		}
		SaveServiceHelper.save(settings);
	}

	/**
	 * The model's check formulas (bcm_checktmpl rows) get the new dimension on its "None" member, see fixFormulas.
	 */
	public static void addChkFormula(long modelId, String dimShortNumber, String noneMemberNumber) {
		// The pair looks like "CC:CCNone".
		fixFormulas("bcm_checktmpl", "entryentity", modelId, dimShortNumber + ":" + noneMemberNumber);
	}

	/**
	 * The same for the formulas of the investment elimination and sheet template rows.
	 */
	public static void addInvFormula(long modelId, String dimShortNumber, String noneMemberNumber) {
		String pair = dimShortNumber + ":" + noneMemberNumber;
		fixFormulas("bcm_invelimtemplate", "invelimtplentry", modelId, pair);
		fixFormulas("bcm_invsheetttplentrys", "invelimtplentry", modelId, pair);
	}

	/**
	 * A formula reads cells written v('&lt;dim short number&gt;:&lt;member&gt;,...'); a dimension a cell does not name
	 * counts on its root. Each cell that does not name the new dimension gets "&lt;short&gt;:&lt;short&gt;None", so the
	 * formula reads the same data as before the dimension existed: v('A:1001') becomes v('A:1001,CC:CCNone').
	 */
	private static void fixFormulas(String entity, String entryKey, long modelId, String pair) {
		// The prefix is "CC:" for "CC:CCNone". Keeping the colon stops "CCX:1" from counting as
		// the CC dimension.
		String dimPrefix = pair.substring(0, pair.indexOf(':') + 1);
		DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id," + entryKey + ".formula",
				new QFilter("model", "=", modelId).toArray());
		for (DynamicObject bill : bills) {
			for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
				Matcher cell = CELL.matcher(row.getString("formula"));
				StringBuilder formula = new StringBuilder();
				while (cell.find()) {
					String coords = cell.group(1).trim();
					boolean named = Arrays.stream(coords.split(",")).anyMatch(c -> c.trim().startsWith(dimPrefix));
					// An empty cell v('') becomes v('CC:CCNone'). A cell that already names the
					// dimension is left as it is.
					coords = named ? coords : coords.isEmpty() ? pair : coords + "," + pair;
					// quoteReplacement copies any "$" or "\" in the coordinates literally.
					cell.appendReplacement(formula, Matcher.quoteReplacement("v('" + coords + "')"));
				}
				// Text after the last cell is kept, so a formula without cells stays unchanged.
				cell.appendTail(formula);
				row.set("formula", formula.toString());
			}
		}
		SaveServiceHelper.save(bills);
	}

	/**
	 * Dimension number to its field slot ("dim1" ... "dim6") for the dimensions of the model that have one.
	 */
	public static Map<String, String> getDimensionNumMapped(long modelId) {
		// Dimensions with no fieldmapped are left out.
		Map<String, String> mapped = new HashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query("bcm_dimension", "number,fieldmapped",
				new QFilter("model", "=", modelId).toArray())) {
			if (StringUtils.isNotEmpty(row.getString("fieldmapped"))) {
				mapped.put(row.getString("number"), row.getString("fieldmapped"));
			}
		}
		return mapped;
	}

	/**
	 * Whether the model has a MyCompany (我方组织) dimension.
	 */
	public static boolean existsMyCompanyDim(long modelId) {
		return findMyCompanyDim(modelId) != null;
	}

	/**
	 * The model's MyCompany dimension (id, number), null when it has none.
	 */
	static DynamicObject findMyCompanyDim(long modelId) {
		// The MyCompany dimension is the one whose member tree entity is the MyCompany tree.
		return QueryServiceHelper.queryOne("bcm_dimension", "id,number",
				new QFilter("model", "=", modelId).and("membermodel", "=", MYCOMPANY_TREE).toArray());
	}

	/**
	 * Numbers of the model's user-defined dimensions, in the order of their field slots.
	 */
	public static List<String> getUserDefineDimensionNumListByModel(long modelId) {
		List<String> numbers = new ArrayList<>(6);
		for (DynamicObject row : QueryServiceHelper.query("bcm_dimension", "number",
				new QFilter("model", "=", modelId).and("membermodel", "=", USERDEFINED_TREE).toArray(), "fieldmapped")) {
			numbers.add(row.getString("number"));
		}
		return numbers;
	}

	private static String findTreeEntityOf(long modelId, long nodeId) {
		// The first tree that contains the id wins; empty tree names are skipped.
		for (String treeEntity : new ModelDeleteOp().getAllMemberTree(String.valueOf(modelId))) {
			if (StringUtils.isNotEmpty(treeEntity) && QueryServiceHelper.exists(treeEntity, nodeId)) {
				return treeEntity;
			}
		}
		return null;
	}
}
