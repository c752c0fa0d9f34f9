// Stand-in for the platform's base data reference check: scans the store for typed references to the row.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BasedataEntityType;
import kd.bos.standin.Store;

public class BaseDataCheckRefrence {
    private boolean draftValidReference;

    /** Whether drafts count as references; the store holds no drafts, so every stored row counts. */
    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    public BaseDataCheckRefrenceResult checkRef(BasedataEntityType type, long id) {
        List<BaseDataRefenceKey> refs = getAllRefs(type, id);
        return new BaseDataCheckRefrenceResult(refs.isEmpty() ? null : refs.get(0));
    }

    /** One key per entity whose rows refer to the row. */
    public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, long id) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String entity : Store.referrers(type.getName(), id)) {
            refs.add(new BaseDataRefenceKey(entity));
        }
        return refs;
    }
}
