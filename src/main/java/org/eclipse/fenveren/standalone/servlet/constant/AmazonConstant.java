package org.eclipse.fenveren.standalone.servlet.constant;

public class AmazonConstant {
	public static final String accessKeyId = "";
	public static final String secretAccessKey="";
	public static final String endpoint="";
	public static final String bucketName="";
	public static final String protocol = "s3://";
}
