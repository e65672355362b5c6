package mirevel.engine.Batch;

/**
 * Batch的状态
 * 
 */
public enum BatchState {
	/** 未开始 */
	NOTSTART("04"),
	/** 运行中 */
	RUNNING("03"),
	/** 完成 */
	SUCCESS("01"),
	/** 失败 */
	FIAL("02"),
	/** 重跑状态 */
    RETRY("05"),
    /** 半成功状态 半成功状态说明主批次全部成功 副批次没有全部成功 但副批次不影响主批次*/
    PSCCESS("06");
	
	/**
	 * The two-digit code that is written to and compared against the State columns.
	 */
	private final String value;
	
	public String Value() {
		return value;
	}

	BatchState(String value) {
		this.value = value;
	}
}
