/*
 * Ends interviews for objects 801, 803 and 805 in activity 100, then checks the counts, the
 * failure text and the flow records left behind. Each refused object gets one line in the failure
 * message, named by its person where one is known and by its bare id otherwise.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;
import kd.opmc.epa.business.domain.interview.entity.EndInterResultBo;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;
import kd.opmc.epa.formplugin.web.interview.InterviewSeed;

/** Only in-hand objects of the activity end; the others are reported by name. */
class InterviewEndRulesTest {

    @Test
    void endsOnlyInHandObjectsOfTheActivity() {
        Store.reset();
        Store.seed(InterviewSeed.BASE);
        // Object 805 belongs to activity 101, not 100, so it is refused as outside the activity
        // and reported by its id alone.
        Store.seed("{\"epa_interviewobj\": [{\"id\": 805, \"interact\": {\"id\": 101}, \"interstatus\": \"20\"}]}");

        EndInterResultBo result = new InterviewObjDomainService().endEvaObjInterview(List.of(801L, 803L, 805L), 100L);

        // Of three ids, one ends and two fail: 805 is outside the activity and 803 (Li Lei) is not
        // in the in-hand status.
        assertEquals(List.of(3, 1, 2), List.of(result.getObjCount(), result.getSuccessCount(), result.getFailCount()));
        assertEquals("Li Lei：面谈对象不是“面谈中”状态，不能结束面谈。\n805：面谈对象不在当前面谈活动中。", result.getFailMessage());
        // After the end, process 71 still reads status 20 and task 7112 reads 40.
        assertEquals("20", Store.row("pbs_flowruproc", 71L).getString("procstatus"));
        assertEquals("40", Store.row("pbs_flowrutask", 7112L).getString("taskstatus"));
    }
}
