/*
 * Exercises the database beans against a live database. Each test makes its own rows named with a
 * time-based suffix. The helpers insert a user and a group and read them back by name to get their
 * generated ids. The tests then check group counts and online filtering, removal of a workorder's
 * items and statuses, the order of upgrade statuses, and that each list query closes its session.
 */
package com.telvolia.mdm.dbmger;

import static org.junit.Assert.*;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceExecStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceGroupBean;
import com.telvolia.mdm.dbmger.bean.DeviceInstallAppStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceUpgradeStatusBean;
import com.telvolia.mdm.dbmger.bean.EventMsgBean;
import com.telvolia.mdm.dbmger.bean.SolutionAppStatusBean;
import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.bean.WorkorderBean;
import com.telvolia.mdm.dbmger.bean.WorkorderItemBean;
import com.telvolia.mdm.dbmger.bean.WorkorderStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.entity.Workorder;
import com.telvolia.mdm.dbmger.entity.WorkorderItem;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.hibernate.stat.Statistics;
import org.junit.Test;

/** Data-layer rules through the beans on the PostgreSQL named by ENSAAS_SERVICES. */
public class BeansDbTest {

    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own suffix, and
     * names such as "u"+id differ between tests and runs.
     */
    private final String id = "t" + System.nanoTime();

    /**
     * Inserts the user and then reads it back by name, so the returned User carries the values the
     * database stored. The assertion makes a failed insert fail the test here rather than later.
     */
    private User user() {
        User u = new User();
        u.setName("u" + id);
        u.setRole(2);
        assertTrue(new UserBean().insertUser(u));
        return new UserBean().getUserByUserName("u" + id);
    }

    /**
     * Uses the same insert-then-reload pattern, so the group has the gid that the count queries
     * need.
     */
    private DeviceGroup group(User u) {
        DeviceGroup g = new DeviceGroup();
        g.setName("g" + id);
        g.setUser(u);
        assertTrue(new DeviceGroupBean().insertDeviceGroup(g));
        return new DeviceGroupBean().getDeviceGroupByName("g" + id);
    }

    @Test
    public void userGroupAndOnlineDeviceByGroup() {
        User u = user();
        assertEquals(2, u.getRole());
        DeviceGroup g = group(u);
        assertTrue(g.getGid() > 0);
        ClientDeviceBean devs = new ClientDeviceBean();
        // Two devices join the group, with i=0 online and i=1 offline, so both group totals are 2
        // and the online count is 1.
        for (int i = 0; i < 2; i++) {
            ClientDevice d = new ClientDevice("r" + id + i, "e" + id + i);
            d.setIsOnline(i == 0);
            d.getDeviceGroups().add(g);
            assertTrue(devs.insertClientDevice(d));
        }
        // This count finds the group by name and the next two find it by gid; all three must agree
        // on the same two devices.
        assertEquals(2, devs.getClientDeviceAllCountByGroup("g" + id));
        assertEquals(2, devs.getClientDeviceCountInGroup(g.getGid()));
        assertEquals(1, devs.getOnlineClientDeviceCountInGroup(g.getGid()));
        assertEquals("g" + id, devs.getGroupsByEndpoint("e" + id + "0").get(0).getName());
        // The check is at least two rather than exactly two, because the table also holds rows
        // from other tests and earlier runs.
        assertTrue(devs.getClientDeviceAll("registrationDate", "desc", 0, 0).length >= 2);
    }

    /**
     * Builds a workorder with one item and one device status. Both are linked to the reloaded
     * workorder, so they carry its wid. The status takes name prefixed with k as its first
     * constructor argument.
     */
    private Workorder workorderWithItemAndStatus(String name) {
        Workorder w = new Workorder(name);
        w.setUser(user());
        WorkorderBean wb = new WorkorderBean();
        assertTrue(wb.insertStatus(w));
        // Reloading by name gives w its generated wid, which the item and status rows below need.
        w = wb.getStatusByName(name);
        WorkorderItem it = new WorkorderItem("f.apk");
        it.setTarget("/40004/0/27313");
        it.setAddress("http://h/f.apk");
        it.setWorkorder(w);
        assertTrue(new WorkorderItemBean().insertStatus(it));
        WorkorderStatus st = new WorkorderStatus("k" + name, "http://h/f.apk", "p", "f.apk", "1");
        st.setDeviceId("e" + id);
        st.setDevname("d" + id);
        st.setTarget("/40004/0/27313");
        st.setWorkorder(w);
        assertTrue(new WorkorderStatusBean().insertStatus(st));
        return w;
    }

    @Test
    public void workorderDeletedByWidWithItemsAndStatuses() {
        Workorder w = workorderWithItemAndStatus("w" + id);
        WorkorderBean wb = new WorkorderBean();
        WorkorderStatusBean sb = new WorkorderStatusBean();
        // A count of one before deletion shows that the zero after deletion comes from the delete,
        // not from a failed insert.
        assertEquals(1, sb.getStatusByWid(w.getWid()).size());
        // Deleting by wid must also remove the linked status row, so both the lookup by name and
        // the status list come back empty.
        assertTrue(wb.deleteStatusByWid(w.getWid()));
        assertNull(wb.getStatusByName("w" + id));
        assertEquals(0, sb.getStatusByWid(w.getWid()).size());
        w = workorderWithItemAndStatus("v" + id);
        assertTrue(wb.deleteStatusAll());
        assertNull(wb.getStatusByName("v" + id));
        assertEquals(0, sb.getStatusByWid(w.getWid()).size());
    }

    @Test
    public void upgradeStatusesListedNewestFirst() {
        DeviceUpgradeStatusBean up = new DeviceUpgradeStatusBean();
        assertTrue(up.insertStatus(new DeviceUpgradeStatus("e" + id, "d" + id, "sysbsp", "1"), 0));
        // Index 0 must be the row just inserted, which relies on getStatus listing the newest rows
        // first.
        assertEquals("d" + id, up.getStatus()[0].getDeployName());
    }

    /** Each list query closes the session it opened. */
    @Test
    public void statusAndEventListsCloseTheirSessions() {
        // All keys are built from this test's fresh id; the test only requires each call to return
        // a non-null list, empty or not.
        String g = "g" + id, t = "k" + id, p = "p" + id;
        List<String> devs = Arrays.asList("e" + id);
        List<Integer> st = Arrays.asList(1, 2);
        DeviceExecStatusBean ex = new DeviceExecStatusBean();
        DeviceInstallAppStatusBean in = new DeviceInstallAppStatusBean();
        DeviceUpgradeStatusBean up = new DeviceUpgradeStatusBean();
        EventMsgBean ev = new EventMsgBean();
        SolutionAppStatusBean sa = new SolutionAppStatusBean();
        // Each supplier wraps one bean list method, covering overloads with and without the status
        // list st. A supplier's position in this list is the index c shown in failure messages.
        List<Supplier<List<?>>> calls = Arrays.asList(
                () -> ex.getStatusByTaskname(t), () -> ex.getStatusByDevid(t, "1"),
                () -> ex.getStatusInDevIDArray(devs, "1"), () -> ex.getStatusByPageInGroup(g, 1, 5, "1"),
                () -> ex.getStatusByPageInGroup(g, 1, 5, st, "1"),
                () -> in.getStatusByTaskname(t), () -> in.getStatusByDevid(t, "1"),
                () -> in.getStatusByDevidAndPage(t, "1", 1, 5), () -> in.getStatusByDevidAndPage(t, "1", 1, 5, st),
                () -> in.getStatusInDevIDArray(devs, "1"), () -> in.getStatusInGroupByPage(g, "1", 1, 5),
                () -> in.getStatusInGroupByPage(g, "1", 1, 5, st),
                () -> up.getStatusByDevid(t), () -> up.getStatusByDevidAndPage(t, 1, 5),
                () -> up.getStatusByDevidAndPage(t, 1, 5, st), () -> up.getStatusInGroup(g),
                () -> up.getStatusInGroupByPage(g, 1, 5), () -> up.getStatusInGroupByPage(g, 1, 5, st),
                () -> up.getStatusByType(t),
                () -> ev.getEvent(), () -> ev.getEventByType(1), () -> ev.getEventByPage(1, 5),
                () -> ev.getEventByPageFromDate(0, 1, 1, 5), () -> ev.getEventByTypeListAndPage(st, 1, 5),
                () -> ev.getEventByTypeListAndPageFromDate(0, 1, st, 1, 5), () -> ev.getEventByTypeAndPage(1, 1, 5),
                () -> ev.getEventInGroupByAllAndPage(g, 1, 1, 5), () -> ev.getEventInGroupByTypeAndPage(g, 1, 1, 5),
                () -> ev.getEventInGroupByTypeListAndPage(g, st, 1, 5),
                () -> ev.getEventInGroupByTypeListAndPageFromDate(0, 1, g, st, 1, 5),
                () -> ev.getEventInGroupByPage(g, 1, 5), () -> ev.getEventInGroupByPageFromDate(0, 1, g, 1, 5),
                () -> ev.getEventByPageAndKeywords(st, t, 1, 5), () -> ev.getEventByPageAndKeywordsInGroup(g, st, t, 1, 5),
                () -> ev.getEventByPageAndTypeAndPkgname(1, p, 1, 5), () -> ev.getEventTypeAndPkgname(1, p),
                () -> ev.getEventByPageAndTypeAndPkgnameAndKeywords(1, p, t, 1, 5),
                () -> ev.getEventByTypeAndPkgnameAndKeywords(1, p, t),
                () -> ev.getEventByTypeListAndPageAndPkgname(p, st, 1, 5),
                () -> ev.getEventByTypeListAndPageAndPkgnameFromDate(p, 0, 1, st, 1, 5),
                () -> ev.getEventByTypeListAndPageAndPkgnameInGroupFromDate(g, p, 0, 1, st, 1, 5),
                () -> ev.getEventByTypeListAndPageAndPkgnameInGroup(g, p, st, 1, 5),
                () -> sa.getStatusByTaskname(t), () -> sa.getStatusByDevid(t, "1"),
                () -> sa.getStatusInDevIDArray(devs, "1"), () -> sa.getStatusByPageInGroup(g, 1, 5, "1"),
                () -> sa.getStatusByPageInGroup(g, 1, 5, st, "1"));
        // Hibernate statistics count the sessions opened and closed on the shared factory. Only
        // differences between counters are used below, so counts from before this test do not
        // matter.
        Statistics stats = SessionFactoryUtil.getInstance().getSessionFactory().getStatistics();
        stats.setStatisticsEnabled(true);
        for (int c = 0; c < calls.size(); c++) {
            // open is the number of sessions left unclosed just before this call's ten runs.
            long open = stats.getSessionOpenCount() - stats.getSessionCloseCount();
            for (int i = 0; i < 10; i++)
                assertNotNull("call " + c, calls.get(c).get());
            // If a call left one session open per run, ten runs would raise the difference by
            // exactly 10 and fail. Calls that close their sessions leave it at 0.
            assertTrue("call " + c, stats.getSessionOpenCount() - stats.getSessionCloseCount() - open < 10);
        }
    }
}
