/*
 * Fixed table of known device models, each tying a codename to a numeric model id and a string
 * resource for its display name. The static initializer fills the list and then indexes every
 * entry by codename and by id, so the lookups work as soon as the class is loaded. The getters
 * cast the map result directly, so callers must check containsCodename or containsId first; an
 * unknown key makes them throw NullPointerException.
 */
package app.devices;

import com.miui.mishare.connectivity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceModel {
	/**
	 * Raw-typed collections; the casts in the loop and getters supply the element types.
	 */
	private static List MODELS = new ArrayList();
	private static Map BY_CODENAME = new HashMap();
	private static Map BY_ID = new HashMap();
	private final String codename;
	private final int modelId;
	private final int nameResId;

	static {
		MODELS.add(new DeviceModel("fuxi", "Acme13", 27, R.string.xiaomi_13));
		MODELS.add(new DeviceModel("aristotle", "Acme 13T", 28, R.string.xiaomi_13t));
		MODELS.add(new DeviceModel("ziyi", "Acme Civi 2 / Acme 13 Lite", 29, R.string.xiaomi_civi2));
		MODELS.add(new DeviceModel("shennong", "Acme 14 Pro", 30, R.string.xiaomi_14_pro));
		MODELS.add(new DeviceModel("aurora", "Acme 14 Ultra", 31, R.string.xiaomi_14_ultra));
		MODELS.add(new DeviceModel("houji", "Acme 14", 32, R.string.xiaomi_14));
		MODELS.add(new DeviceModel("chenfeng", "Acme Civi 4 Pro", 518, R.string.Xiaomi_Civi_4_Pro));
		MODELS.add(new DeviceModel("yuechu", "Acme Civi 3", 519, R.string.Xiaomi_Civi_3));
		MODELS.add(new DeviceModel("vermeer", "Zeta k70", 4132, R.string.redmi_k70));
		MODELS.add(new DeviceModel("pipa", "Acme Pad 6", 16388, R.string.mi_pad_6));
		MODELS.add(new DeviceModel("liuqin", "Acme Pad 6 Pro", 16389, R.string.mi_pad_6_pro));
		MODELS.add(new DeviceModel("sheng", "Acme Pad 6S Pro 12.4", 16390, R.string.Xiaomi_Pad_6S_Pro));
		MODELS.add(new DeviceModel("ruan", "Zeta Pad Pro 5G", 16391, R.string.Redmi_Pad_Pro_5G));
		MODELS.add(new DeviceModel("dizi", "Zeta Pad Pro", 16392, R.string.Redmi_Pad_Pro));
		// A repeated codename or id would let a later entry replace an earlier one in the maps;
		// every listed codename and id is distinct.
		for (DeviceModel model : (List<DeviceModel>) MODELS) {
			BY_CODENAME.put(model.codename, model);
			// Ids are boxed to Integer keys, and the int arguments of containsId and the getters
			// box the same way, so they match.
			BY_ID.put(model.modelId, model);
		}
	}

	/**
	 * The model name argument is not stored; only the codename, id and resource id are kept.
	 */
	private DeviceModel(String codename, String model, int id, int resId) {
		this.codename = codename;
		this.modelId = id;
		this.nameResId = resId;
	}

	protected static boolean containsCodename(String codename) {
		return BY_CODENAME.containsKey(codename);
	}

	protected static boolean containsId(int modelId) {
		return BY_ID.containsKey(modelId);
	}

	/**
	 * Returns 30 for any codename, known or not.
	 */
	protected static byte getDefaultVersion(String codename) {
		return (byte) 30;
	}

	protected static String getCodename(int modelId) {
		return ((DeviceModel) BY_ID.get(modelId)).codename;
	}

	protected static int getIdByCodename(String codename) {
		return ((DeviceModel) BY_CODENAME.get(codename)).modelId;
	}

	protected static int getNameResId(int modelId) {
		return ((DeviceModel) BY_ID.get(modelId)).nameResId;
	}
}
