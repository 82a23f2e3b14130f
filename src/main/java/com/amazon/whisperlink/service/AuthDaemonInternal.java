package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TTransportException;

public class AuthDaemonInternal {

  public static interface Iface {

    public AuthToken getToken(Description servInfo, Device devInfo, boolean manualApproval) throws TException;

    public AuthToken getTokenForInternalRoute(Description servInfo) throws TException;

    /**
     * @param sid the service called on this device
     * @param uuid the calling device
     * @param requiredLevel the level the caller asks to be checked
     */
    public AuthResult checkToken(AuthToken token, String sid, String uuid, int requiredLevel) throws TException;

    /**
     * @param uuid the device whose record is dropped
     */
    public boolean revokeToken(String uuid) throws TException;

    public Map<String,Integer> getCurrentAuths() throws TException;

  }

  public static class Client implements TServiceClient, Iface {
    public static class Factory implements TServiceClientFactory<Client> {
      public Factory() {}
      public Client getClient(TProtocol prot) {
        return new Client(prot, prot);
      }
      public Client getClient(TProtocol iprot, TProtocol oprot) {
        return new Client(iprot, oprot);
      }
    }

    public Client(TProtocol iprot, TProtocol oprot)
    {
      iprot_ = iprot;
      oprot_ = oprot;
    }

    protected TProtocol iprot_;
    protected TProtocol oprot_;

    protected int seqid_;

    public TProtocol getInputProtocol()
    {
      return this.iprot_;
    }

    public TProtocol getOutputProtocol()
    {
      return this.oprot_;
    }

    public AuthToken getToken(Description servInfo, Device devInfo, boolean manualApproval) throws TException
    {
      getToken_args args = new getToken_args();
      args.servInfo = servInfo;
      args.devInfo = devInfo;
      args.manualApproval = manualApproval;
      return call("getToken", args, new getToken_result()).success;
    }

    public AuthToken getTokenForInternalRoute(Description servInfo) throws TException
    {
      getToken_args args = new getToken_args();
      args.servInfo = servInfo;
      return call("getTokenForInternalRoute", args, new getToken_result()).success;
    }

    public AuthResult checkToken(AuthToken token, String sid, String uuid, int requiredLevel) throws TException
    {
      checkToken_args args = new checkToken_args();
      args.token = token;
      args.sid = sid;
      args.uuid = uuid;
      args.requiredLevel = requiredLevel;
      return call("checkToken", args, new checkToken_result()).success;
    }

    public boolean revokeToken(String uuid) throws TException
    {
      revokeToken_args args = new revokeToken_args();
      args.uuid = uuid;
      return call("revokeToken", args, new revokeToken_result()).success;
    }

    public Map<String,Integer> getCurrentAuths() throws TException
    {
      return call("getCurrentAuths", new getCurrentAuths_args(), new getCurrentAuths_result()).success;
    }

    private <R extends Struct> R call(String name, Struct args, R result) throws TException
    {
      oprot_.writeMessageBegin(new TMessage(name, TMessageType.CALL, ++seqid_));
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();

      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, name + " failed: out of sequence response");
      }
      result.read(iprot_);
      iprot_.readMessageEnd();
      if (!result.isSetSuccess()) {
        throw new TApplicationException(TApplicationException.MISSING_RESULT, name + " failed: unknown result");
      }
      return result;
    }

  }
  public static class Processor<I extends Iface> implements TProcessor {
    private Iface iface_;

    public Processor(Iface iface)
    {
      iface_ = iface;
    }

    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      Struct result = null;
      TApplicationException x = null;
      boolean served = true;
      try {
        if (msg.name.equals("getToken") || msg.name.equals("getTokenForInternalRoute")) {
          getToken_args args = new getToken_args();
          args.read(iprot);
          iprot.readMessageEnd();
          getToken_result r = new getToken_result();
          r.success = msg.name.equals("getToken") ? iface_.getToken(args.servInfo, args.devInfo, args.manualApproval)
              : iface_.getTokenForInternalRoute(args.servInfo);
          result = r;
        } else if (msg.name.equals("checkToken")) {
          checkToken_args args = new checkToken_args();
          args.read(iprot);
          iprot.readMessageEnd();
          checkToken_result r = new checkToken_result();
          r.success = iface_.checkToken(args.token, args.sid, args.uuid, args.requiredLevel);
          result = r;
        } else if (msg.name.equals("revokeToken")) {
          revokeToken_args args = new revokeToken_args();
          args.read(iprot);
          iprot.readMessageEnd();
          revokeToken_result r = new revokeToken_result();
          r.success = iface_.revokeToken(args.uuid);
          result = r;
        } else if (msg.name.equals("getCurrentAuths")) {
          new getCurrentAuths_args().read(iprot);
          iprot.readMessageEnd();
          getCurrentAuths_result r = new getCurrentAuths_result();
          r.success = iface_.getCurrentAuths();
          result = r;
        } else {
          TProtocolUtil.skip(iprot, TType.STRUCT);
          iprot.readMessageEnd();
          x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
        }
      } catch (TProtocolException e) {
        x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
        served = false;
      } catch (TTransportException e) {
        throw e;
      } catch (TException e) {
        // A refusal by the service, such as an AuthorizationException, is answered to the caller
        x = new TApplicationException(TApplicationException.INTERNAL_ERROR, e.getMessage());
      }
      if (x != null) {
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
        x.write(oprot);
      } else {
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.REPLY, msg.seqid));
        result.write(oprot);
      }
      oprot.writeMessageEnd();
      oprot.getTransport().flush();
      return served;
    }

  }

  /**
   * Reads the fields it knows, skips the others.
   */
  abstract static class Struct implements Serializable {
    public void read(TProtocol iprot) throws TException
    {
      iprot.readStructBegin();
      for (TField field = iprot.readFieldBegin(); field.type != TType.STOP; field = iprot.readFieldBegin()) {
        if (!readField(iprot, field)) {
          TProtocolUtil.skip(iprot, field.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    abstract boolean readField(TProtocol iprot, TField field) throws TException;

    public abstract void write(TProtocol oprot) throws TException;

    boolean isSetSuccess() {
      return true;
    }

    static void writeStruct(TProtocol oprot, TField desc, TBase value) throws TException
    {
      if (value != null) {
        oprot.writeFieldBegin(desc);
        value.write(oprot);
        oprot.writeFieldEnd();
      }
    }

    static void writeString(TProtocol oprot, TField desc, String value) throws TException
    {
      if (value != null) {
        oprot.writeFieldBegin(desc);
        oprot.writeString(value);
        oprot.writeFieldEnd();
      }
    }
  }

  /**
   * Also the arguments of getTokenForInternalRoute, which sends servInfo only.
   */
  public static final class getToken_args extends Struct {
    private static final TStruct STRUCT_DESC = new TStruct("getToken_args");

    private static final TField SERV_INFO_FIELD_DESC = new TField("servInfo", TType.STRUCT, (short)1);
    private static final TField DEV_INFO_FIELD_DESC = new TField("devInfo", TType.STRUCT, (short)2);
    private static final TField MANUAL_APPROVAL_FIELD_DESC = new TField("manualApproval", TType.BOOL, (short)3);

    public Description servInfo;
    public Device devInfo;
    public boolean manualApproval;

    boolean readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 1 && field.type == TType.STRUCT) {
        this.servInfo = new Description();
        this.servInfo.read(iprot);
      } else if (field.id == 2 && field.type == TType.STRUCT) {
        this.devInfo = new Device();
        this.devInfo.read(iprot);
      } else if (field.id == 3 && field.type == TType.BOOL) {
        this.manualApproval = iprot.readBool();
      } else {
        return false;
      }
      return true;
    }

    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(STRUCT_DESC);
      writeStruct(oprot, SERV_INFO_FIELD_DESC, this.servInfo);
      if (this.devInfo != null) {
        writeStruct(oprot, DEV_INFO_FIELD_DESC, this.devInfo);
        oprot.writeFieldBegin(MANUAL_APPROVAL_FIELD_DESC);
        oprot.writeBool(this.manualApproval);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  /**
   * Also the result of getTokenForInternalRoute.
   */
  public static final class getToken_result extends Struct {
    private static final TStruct STRUCT_DESC = new TStruct("getToken_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);

    public AuthToken success;

    boolean readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 0 && field.type == TType.STRUCT) {
        this.success = new AuthToken();
        this.success.read(iprot);
        return true;
      }
      return false;
    }

    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(STRUCT_DESC);
      writeStruct(oprot, SUCCESS_FIELD_DESC, this.success);
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    boolean isSetSuccess() {
      return this.success != null;
    }
  }

  public static final class checkToken_args extends Struct {
    private static final TStruct STRUCT_DESC = new TStruct("checkToken_args");

    private static final TField TOKEN_FIELD_DESC = new TField("token", TType.STRUCT, (short)1);
    private static final TField SID_FIELD_DESC = new TField("sid", TType.STRING, (short)2);
    private static final TField UUID_FIELD_DESC = new TField("uuid", TType.STRING, (short)3);
    private static final TField REQUIRED_LEVEL_FIELD_DESC = new TField("requiredLevel", TType.I32, (short)4);

    public AuthToken token;
    public String sid;
    public String uuid;
    public int requiredLevel;

    boolean readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 1 && field.type == TType.STRUCT) {
        this.token = new AuthToken();
        this.token.read(iprot);
      } else if (field.id == 2 && field.type == TType.STRING) {
        this.sid = iprot.readString();
      } else if (field.id == 3 && field.type == TType.STRING) {
        this.uuid = iprot.readString();
      } else if (field.id == 4 && field.type == TType.I32) {
        this.requiredLevel = iprot.readI32();
      } else {
        return false;
      }
      return true;
    }

    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(STRUCT_DESC);
      writeStruct(oprot, TOKEN_FIELD_DESC, this.token);
      writeString(oprot, SID_FIELD_DESC, this.sid);
      writeString(oprot, UUID_FIELD_DESC, this.uuid);
      oprot.writeFieldBegin(REQUIRED_LEVEL_FIELD_DESC);
      oprot.writeI32(this.requiredLevel);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  public static final class checkToken_result extends Struct {
    private static final TStruct STRUCT_DESC = new TStruct("checkToken_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);

    public AuthResult success;

    boolean readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 0 && field.type == TType.STRUCT) {
        this.success = new AuthResult();
        this.success.read(iprot);
        return true;
      }
      return false;
    }

    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(STRUCT_DESC);
      writeStruct(oprot, SUCCESS_FIELD_DESC, this.success);
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    boolean isSetSuccess() {
      return this.success != null;
    }
  }

  public static final class revokeToken_args extends Struct {
    private static final TStruct STRUCT_DESC = new TStruct("revokeToken_args");

    private static final TField UUID_FIELD_DESC = new TField("uuid", TType.STRING, (short)1);

    public String uuid;

    boolean readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 1 && field.type == TType.STRING) {
        this.uuid = iprot.readString();
        return true;
      }
      return false;
    }

    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(STRUCT_DESC);
      writeString(oprot, UUID_FIELD_DESC, this.uuid);
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  public static final class revokeToken_result extends Struct {
    private static final TStruct STRUCT_DESC = new TStruct("revokeToken_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.BOOL, (short)0);

    public boolean success;

    boolean readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 0 && field.type == TType.BOOL) {
        this.success = iprot.readBool();
        return true;
      }
      return false;
    }

    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
      oprot.writeBool(this.success);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  public static final class getCurrentAuths_args extends Struct {
    private static final TStruct STRUCT_DESC = new TStruct("getCurrentAuths_args");

    boolean readField(TProtocol iprot, TField field)
    {
      return false;
    }

    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  public static final class getCurrentAuths_result extends Struct {
    private static final TStruct STRUCT_DESC = new TStruct("getCurrentAuths_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.MAP, (short)0);

    public Map<String,Integer> success;

    boolean readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 0 && field.type == TType.MAP) {
        TMap map = iprot.readMapBegin();
        this.success = new HashMap<String,Integer>(2*map.size);
        for (int i = 0; i < map.size; ++i) {
          String key = iprot.readString();
          this.success.put(key, iprot.readI32());
        }
        iprot.readMapEnd();
        return true;
      }
      return false;
    }

    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.success != null) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        oprot.writeMapBegin(new TMap(TType.STRING, TType.I32, this.success.size()));
        for (Map.Entry<String,Integer> entry : this.success.entrySet()) {
          oprot.writeString(entry.getKey());
          oprot.writeI32(entry.getValue());
        }
        oprot.writeMapEnd();
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    boolean isSetSuccess() {
      return this.success != null;
    }
  }

}
