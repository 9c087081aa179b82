package fenveren.server.mqtt;

import static org.eclipse.fenveren.standalone.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.bean.DeviceDeployFileStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceExecStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceInstallAppStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceUpgradeStatusBean;
import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.bean.WorkorderStatusBean;
import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;
import com.telvolia.mdm.dbmger.entity.DeviceExecStatus;
import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;
import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;

import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;

import org.eclipse.fenveren.standalone.StandIns;
import org.eclipse.fenveren.standalone.utils.DeployContext;
import org.eclipse.fenveren.standalone.utils.DeployFileContext;
import org.eclipse.fenveren.standalone.utils.ExecContext;
import org.eclipse.fenveren.standalone.utils.InstallApkContext;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/** Workorders and the queued jobs of the started program, each written to a device stand-in. */
public class QueuedJobsTest {
    /**
     * Base-36 nanoTime makes the names differ between runs, so rows that earlier runs left in the
     * shared database do not match this run's lookups.
     */
    private static final String ID = Long.toString(System.nanoTime(), 36);
    private static FenverenServer server;
    /**
     * JUnit builds a new instance for each test method, so this static counter grows once per
     * test.
     */
    private static int count;
    /**
     * Endpoint name built from the run ID and the counter, for example ID k3 on the third instance
     * gives wqk3n3; prefixed with a letter, it also serves as the task name.
     */
    private final String ep = "wq" + ID + "n" + (++count);
    private DeviceStandIn device;

    @BeforeClass
    public static void start() throws Exception {
        // The program is started once for the class, and the server is then read from the static
        // field set by StandIns.
        StandIns.base();
        server = StandIns.server;
    }

    @Before
    public void register() throws Exception {
        device = StandIns.device(ep);
        // Every test needs the endpoint registered, so setup fails at once unless the reply starts
        // with CREATED.
        assertTrue(device.command("register dn=" + ep).startsWith("CREATED"));
    }

    @After
    public void end() throws Exception {
        // Deregisters before closing, so the server drops the endpoint even after tests that
        // registered it a second time.
        device.command("deregister");
        device.close();
    }

    /**
     * Waits until the device has received a value at target, then reads that value again and
     * parses it as JSON; a value that is not JSON makes the constructor throw.
     */
    private JSONObject sent(String target) throws Exception {
        await(() -> device.getValue(target) != null);
        return new JSONObject(device.getValue(target));
    }

    @Test
    public void waitingWorkordersQueuedOnRegisterAreWrittenAndClosedByDpstus() throws Exception {
        // FenverenServerMqttTest's own FenverenServer, when made after the program's, replaces this static queue.
        FenverenServer.workorderQueue = StandIns.workorderQueue;
        // Deregistering first means the waiting row below already exists when the next register
        // happens.
        device.command("deregister");
        WorkorderStatus order = new WorkorderStatus("wo" + ep, "http://127.0.0.1/a.apk", "com.example.a", "a.apk", "1.0");
        order.setDeviceId(ep);
        order.setDevname(ep);
        order.setTarget("/40003/0/27205");
        // Status 3 and error code 32 are the row's state before delivery; once the device reports
        // updst=2, the test expects status 2.
        order.setStatus(3);
        order.setErrorCode(32);
        WorkorderStatusBean orders = new WorkorderStatusBean();
        // insertStatus returns true on success, so a failed insert stops the test here.
        assertTrue(orders.insertStatus(order));
        device.command("register dn=" + ep);
        // Reads the delivered value once for each field; the expected string is the download URL,
        // a space, then the workorder name.
        assertEquals("http://127.0.0.1/a.apk wo" + ep, sent("/40003/0/27205").getString("downloadurl") + " " + sent("/40003/0/27205").getString("dpname"));
        // Waiting for the begin time makes the dpstus report below arrive only after the server
        // has acted on the row.
        await(() -> orders.getStatus(ep, "wo" + ep, "/40003/0/27205").getTsBegin() != null);
        // name, tp, ver and target match the row's workorder name, package, version and target;
        // updst=2 is the status expected next.
        assertEquals("CHANGED", device.command("dpstus name=wo" + ep + "&tp=com.example.a&ver=1.0&target=/40003/0/27205&updst=2&ecd=0"));
        assertEquals(2, orders.getStatus(ep, "wo" + ep, "/40003/0/27205").getStatus());
    }

    @Test
    public void waitingFileWorkorderWithoutPackageAndVersionIsWrittenAndClosedByDpstus() throws Exception {
        // Set again in each test that needs it, because another server instance can replace the
        // static queue.
        FenverenServer.workorderQueue = StandIns.workorderQueue;
        // Package and version are null; the device report below still sends tp=f.txt and ver=1,
        // and the row is then looked up by device, name and target alone.
        WorkorderStatus order = new WorkorderStatus("wf" + ep, "http://127.0.0.1/f.txt", null, "f.txt", null);
        order.setDeviceId(ep);
        order.setDevname(ep);
        order.setTarget("/40003/0/27205");
        order.setStatus(3);
        order.setErrorCode(32);
        WorkorderStatusBean orders = new WorkorderStatusBean();
        assertTrue(orders.insertStatus(order));
        // The device registered in setup before this row existed; registering again is what picks
        // the row up.
        device.command("register dn=" + ep);
        await(() -> orders.getStatus(ep, "wf" + ep, "/40003/0/27205").getTsBegin() != null);
        assertEquals("CHANGED", device.command("dpstus name=wf" + ep + "&tp=f.txt&ver=1&target=/40003/0/27205&updst=2&ecd=0"));
        assertEquals(2, orders.getStatus(ep, "wf" + ep, "/40003/0/27205").getStatus());
    }

    @Test
    public void dpstusOfUnknownFileAndWorkorderTasksInsertsRows() throws Exception {
        // Neither task was queued or inserted beforehand, so each report must create its own row.
        assertEquals("CHANGED", device.command("dpstus name=f" + ep + "&tp=c.txt&ver=/tmp&target=/40003/0/27206&updst=3&ecd=0"));
        assertEquals("CHANGED", device.command("dpstus name=w" + ep + "&tp=com.x&ver=1&target=/40004/0/27313&updst=2&ecd=0"));
        // The file row is keyed by device, task, target and the file name sent as tp; the
        // workorder row is keyed by device, task, package, version and target.
        assertEquals(3, new DeviceDeployFileStatusBean().getStatus(ep, "f" + ep, "/40003/0/27206", "c.txt").getStatus());
        assertEquals(2, new WorkorderStatusBean().getStatus(ep, "w" + ep, "com.x", "1", "/40004/0/27313").getStatus());
    }

    @Test
    public void installQueueWritesToDeviceAndSetsRow() throws Exception {
        DeviceInstallAppStatusBean installs = new DeviceInstallAppStatusBean();
        DeviceInstallAppStatus row = new DeviceInstallAppStatus(ep, "i" + ep, "com.example.i", "1.0");
        row.setTarget("/40004/0/27305");
        // The install row is inserted before the job is queued, so the consumer finds it and can
        // set its status.
        assertTrue(installs.insertStatus(row));
        InstallApkContext c = new InstallApkContext();
        c.setEndpoint(ep);
        c.setTaskName("i" + ep);
        c.setTarget("/40004/0/27305");
        c.setPkgName("com.example.i");
        c.setVersionName("1.0");
        c.setDownloadUrl("http://127.0.0.1/i.apk");
        // BlockingQueue.offer returns false when the queue has no room, and the assert turns that
        // into a failure.
        assertTrue(server.getInstallApkQueue().offer(c));
        // Waits for status 2, then checks that the device received the package name as the written
        // value.
        await(() -> installs.getStatus(ep, "i" + ep, "com.example.i", "1.0", "/40004/0/27305").getStatus() == 2);
        assertEquals("com.example.i", device.getValue("/40004/0/27305"));
    }

    @Test
    public void installToPackageOnlyTargetWithoutRowReleasesItsPermit() throws Exception {
        // installSemaphore is private, so it is read by reflection to compare its free permits
        // before and after the job.
        Field f = FenverenServer.class.getDeclaredField("installSemaphore");
        f.setAccessible(true);
        Semaphore permits = (Semaphore) f.get(server);
        // Baseline count, compared again once the job has been written.
        int free = permits.availablePermits();
        InstallApkContext c = new InstallApkContext();
        c.setEndpoint(ep);
        c.setTaskName("n" + ep);
        // No install row is inserted for this target, unlike the test above.
        c.setTarget("/40004/0/27306");
        c.setPkgName("com.example.n");
        c.setVersionName("1.0");
        c.setDownloadUrl("http://127.0.0.1/n.apk");
        assertTrue(server.getInstallApkQueue().offer(c));
        await(() -> device.getValue("/40004/0/27306") != null);
        // Passes once the permit taken for the job is given back; a permit that was kept would
        // leave the count one lower, and this wait would not succeed.
        await(() -> permits.availablePermits() == free);
    }

    @Test
    public void bspQueueWritesDeployWithAdminBlobSettingsForS3Url() throws Exception {
        UserBean users = new UserBean();
        // An admin with role 0 is created only if none exists, so the update below has a row to
        // fill.
        if (users.getUserByRole(0).isEmpty()) {
            User admin = new User();
            admin.setName("wadmin" + ep);
            admin.setRole(0);
            assertTrue(users.insertUser(admin));
        }
        // try-with-resources closes the session even if the update throws.
        try (Session s = SessionFactoryUtil.getInstance().getSessionFactory().openSession()) {
            Transaction tx = s.beginTransaction();
            // coalesce fills only the blob columns that are null and keeps any values already set.
            s.createNativeQuery("update g_apphub.aimuser set bloburl=coalesce(bloburl,'http://127.0.0.1:9'), blobbucket=coalesce(blobbucket,'b'),"
                    + " blobaccesskey=coalesce(blobaccesskey,'a'), blobsecretkey=coalesce(blobsecretkey,'s') where role=0").executeUpdate();
            tx.commit();
        }
        // The first role-0 user is read after the update, so its blob values are the ones the
        // deploy must carry.
        User admin = users.getUserByRole(0).get(0);
        DeviceUpgradeStatusBean upgrades = new DeviceUpgradeStatusBean();
        assertTrue(upgrades.insertStatus(new DeviceUpgradeStatus(ep, "b" + ep, "sysbsp", "2.0"), System.currentTimeMillis()));
        DeployContext c = new DeployContext();
        c.setEndpoint(ep);
        c.setName("b" + ep);
        c.setType("sysbsp");
        c.setVersion("2.0");
        // An s3 URL; the written deploy is expected to hold a parameters object carrying the
        // admin's blob endpoint, bucket and keys.
        c.setBspUrl("s3://images/b.img");
        c.setTarget("/40003/0/27201");
        assertTrue(server.getQueue().offer(c));
        JSONObject blob = sent("/40003/0/27201").getJSONObject("parameters");
        // All four values are compared as one space-joined string, so a mismatch shows every field
        // at once.
        assertEquals(admin.getBlobUrl() + " " + admin.getBlobBucket() + " " + admin.getBlobAccesskey() + " " + admin.getBlobSecretKey(),
                blob.get("endpoint") + " " + blob.get("bucket") + " " + blob.get("accesskey") + " " + blob.get("secretkey"));
        await(() -> upgrades.getStatus(ep, "b" + ep, "sysbsp", "2.0").getTsBegin() != null);
        // This report has st=1 and no target; the upgrade row is found by device, name, type and
        // version.
        assertEquals("CHANGED", device.command("dpstus name=b" + ep + "&tp=sysbsp&ver=2.0&st=1&updst=2&ecd=0"));
        // The updst value of the report is read back as updstatus, not as status.
        assertEquals(2, upgrades.getStatus(ep, "b" + ep, "sysbsp", "2.0").getUpdstatus());
    }

    @Test
    public void execQueueWritesValueAndSetsRow() throws Exception {
        DeviceExecStatusBean execs = new DeviceExecStatusBean();
        DeviceExecStatus row = new DeviceExecStatus();
        row.setDeviceId(ep);
        row.setTaskname("x" + ep);
        row.setTarget("/40005/0/1");
        // The exec row holds only device, task and target, the three keys used to look it up
        // below.
        assertTrue(execs.insertStatus(row));
        ExecContext c = new ExecContext();
        c.setEndpoint(ep);
        c.setTaskName("x" + ep);
        c.setTarget("/40005/0/1");
        c.setValue("uptime");
        assertTrue(server.getExecQueue().offer(c));
        // Status 2 is awaited first; only then is the value on the device checked to be the
        // command text.
        await(() -> execs.getStatus(ep, "x" + ep, "/40005/0/1").getStatus() == 2);
        assertEquals("uptime", device.getValue("/40005/0/1"));
    }

    @Test
    public void fileQueueWritesDeployAndDpstusEndsIt() throws Exception {
        DeviceDeployFileStatusBean files = new DeviceDeployFileStatusBean();
        DeviceDeployFileStatus row = new DeviceDeployFileStatus(ep, "f.txt", "f" + ep);
        row.setType("file");
        row.setDevname(ep);
        row.setAddress("http://127.0.0.1/f.txt");
        row.setTarget("/40003/0/27206");
        assertTrue(files.insertStatus(row));
        // Row and context share device, file name, task name, address and target, so the deployed
        // job finds this row.
        DeployFileContext c = new DeployFileContext(ep, "f.txt", "f" + ep, "http://127.0.0.1/f.txt", "/40003/0/27206");
        // The save path travels in the written JSON, and the device sends it back in its report as
        // ver.
        c.setSavepath("/tmp");
        assertTrue(server.getDeployFileQueue().offer(c));
        // Expected: the save path, a space, then the file name.
        assertEquals("/tmp f.txt", sent("/40003/0/27206").getString("savepath") + " " + sent("/40003/0/27206").getString("filename"));
        await(() -> files.getStatus(ep, "f" + ep, "/40003/0/27206", "f.txt").getTsBegin() != null);
        // For file tasks, ver carries the save path and tp the file name; updst=3 is expected as
        // the stored status.
        assertEquals("CHANGED", device.command("dpstus name=f" + ep + "&tp=f.txt&ver=/tmp&target=/40003/0/27206&updst=3&ecd=0"));
        assertEquals(3, files.getStatus(ep, "f" + ep, "/40003/0/27206", "f.txt").getStatus());
    }
}
