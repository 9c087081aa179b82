package com.telvolia.mdm.dbmger;

import static org.junit.Assert.*;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceGroupBean;
import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.bean.WorkorderBean;
import com.telvolia.mdm.dbmger.bean.WorkorderItemBean;
import com.telvolia.mdm.dbmger.bean.WorkorderStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.entity.Workorder;
import com.telvolia.mdm.dbmger.entity.WorkorderItem;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;

import org.junit.Test;

/** Data-layer rules through the beans on the PostgreSQL named by ENSAAS_SERVICES. */
public class BeansDbTest {

    private final String id = "t" + System.nanoTime();

    private User user() {
        User u = new User();
        u.setName("u" + id);
        u.setRole(2);
        assertTrue(new UserBean().insertUser(u));
        return new UserBean().getUserByUserName("u" + id);
    }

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
        for (int i = 0; i < 2; i++) {
            ClientDevice d = new ClientDevice("r" + id + i, "e" + id + i);
            d.setIsOnline(i == 0);
            d.getDeviceGroups().add(g);
            assertTrue(devs.insertClientDevice(d));
        }
        assertEquals(2, devs.getClientDeviceAllCountByGroup("g" + id));
        assertEquals(2, devs.getClientDeviceCountInGroup(g.getGid()));
        assertEquals(1, devs.getOnlineClientDeviceCountInGroup(g.getGid()));
        assertEquals("g" + id, devs.getGroupsByEndpoint("e" + id + "0").get(0).getName());
    }

    @Test
    public void workorderDeletedByWidWithItemsAndStatuses() {
        Workorder w = new Workorder("w" + id);
        w.setUser(user());
        WorkorderBean wb = new WorkorderBean();
        assertTrue(wb.insertStatus(w));
        w = wb.getStatusByName("w" + id);
        WorkorderItem it = new WorkorderItem("f.apk");
        it.setTarget("/40004/0/27313");
        it.setAddress("http://h/f.apk");
        it.setWorkorder(w);
        assertTrue(new WorkorderItemBean().insertStatus(it));
        WorkorderStatus st = new WorkorderStatus("k" + id, "http://h/f.apk", "p", "f.apk", "1");
        st.setDeviceId("e" + id);
        st.setDevname("d" + id);
        st.setTarget("/40004/0/27313");
        st.setWorkorder(w);
        WorkorderStatusBean sb = new WorkorderStatusBean();
        assertTrue(sb.insertStatus(st));
        assertEquals(1, sb.getStatusByWid(w.getWid()).size());
        assertTrue(wb.deleteStatusByWid(w.getWid()));
        assertNull(wb.getStatusByName("w" + id));
        assertEquals(0, sb.getStatusByWid(w.getWid()).size());
    }
}
