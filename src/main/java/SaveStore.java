/*
 * Wraps one RMS record store, opened or created by name in the constructor, with calls that read,
 * overwrite and append records. Every failure is printed and then passed over, and calls that
 * return a value give 0 or null instead.
 */
import javax.microedition.rms.RecordStore;

/**
 * 存档记录
 * 打开一个RMS记录仓库，按记录号读写
 */
public class SaveStore {

    /** 记录仓库 */
    private RecordStore store;

    /** 打开记录仓库，不存在时创建 */
    public SaveStore(String name) {
        try {
            // If opening fails, store stays null, so every later call fails inside its try and
            // takes its fallback.
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 记录数量 */
    public int getRecordCount() {
        try {
            return store.getNumRecords();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** 读取一条记录 */
    public byte[] readRecord(int id) {
        try {
            return store.getRecord(id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 覆盖一条记录 */
    public void saveRecord(int id, byte[] data) {
        try {
            // RMS record ids start at 1, and setRecord needs an id that already exists, while
            // addRecord assigns the next one.
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 添加一条记录 */
    public void addRecord(byte[] data) {
        try {
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
