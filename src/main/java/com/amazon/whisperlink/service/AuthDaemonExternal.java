/*
 * Thrift RPC binding for a single call, authDevice, which sends AuthParameters and a Device and
 * returns ReturnAuthParameters. Client writes a CALL message tagged with an incrementing sequence
 * id and then reads the reply on the same thread. Processor reads one message, dispatches it to an
 * Iface implementation and writes a REPLY carrying the caller's sequence id. The args and result
 * structs encode their fields by numeric id, leave out null fields when writing and skip unknown
 * fields when reading.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class AuthDaemonExternal {

  public static interface Iface {

    public ReturnAuthParameters authDevice(AuthParameters params, Device otherDevice) throws TException;

  }

  /**
   * A reply is read right after its request is sent, and seqid_ is shared, so calls on one
   * instance are expected to run one at a time.
   */
  public static class Client implements TServiceClient, Iface {
    public static class Factory implements TServiceClientFactory<Client> {
      public Factory() {}
      /**
       * Uses one protocol object for both directions.
       */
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

    /**
     * Starts at 0 and is pre-incremented, so the first call is tagged 1.
     */
    protected int seqid_;

    public TProtocol getInputProtocol()
    {
      return this.iprot_;
    }

    public TProtocol getOutputProtocol()
    {
      return this.oprot_;
    }

    /**
     * A server EXCEPTION message is read and rethrown. A reply whose seqid differs gives
     * BAD_SEQUENCE_ID, and a reply with no field 0 gives MISSING_RESULT. For example, the server
     * may have returned null, and its write step then leaves the field out.
     */
    public ReturnAuthParameters authDevice(AuthParameters params, Device otherDevice) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("authDevice", TMessageType.CALL, ++seqid_));
      authDevice_args args = new authDevice_args();
      args.params = params;
      args.otherDevice = otherDevice;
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
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "authDevice failed: out of sequence response");
      }
      authDevice_result result = new authDevice_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      if (result.success != null) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "authDevice failed: unknown result");
    }

  }
  public static class Processor<I extends Iface> implements TProcessor {
    private Iface iface_;

    public Processor(Iface iface)
    {
      iface_ = iface;
    }

    /**
     * Reads the message header itself before dispatching.
     */
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      return process(iprot, oprot, null);
    }

    /**
     * A caller that has already read the header may pass it in. An unknown name gets an
     * UNKNOWN_METHOD exception reply and still returns true. A TProtocolException gets a
     * PROTOCOL_ERROR reply and returns false. Any other TException, including one from the
     * implementation, propagates with no reply written.
     */
    public boolean process(TProtocol iprot, TProtocol oprot, TMessage msg) throws TException
    {
      if (msg == null) {
        msg = iprot.readMessageBegin();
      }
      int curseqid = msg.seqid;
      try {
        if (msg.name.equals("authDevice")) {
          authDevice_args args = new authDevice_args();
          args.read(iprot);
          iprot.readMessageEnd();
          authDevice_result result = new authDevice_result();
          // success is written even when null. In that case the reply has no field 0 and the
          // client raises MISSING_RESULT.
          result.success = iface_.authDevice(args.params, args.otherDevice);
          oprot.writeMessageBegin(new TMessage("authDevice", TMessageType.REPLY, curseqid));
          result.write(oprot);
          oprot.writeMessageEnd();
          oprot.getTransport().flush();
        } else {
          // Consumes the unread argument struct so the stream stays aligned before the error reply
          // is written.
          TProtocolUtil.skip(iprot, TType.STRUCT);
          iprot.readMessageEnd();
          TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
          oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
          x.write(oprot);
          oprot.writeMessageEnd();
          oprot.getTransport().flush();
        }
        return true;
      } catch (TProtocolException e) {
        iprot.readMessageEnd();
        TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, curseqid));
        x.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
        return false;
      }
    }

  }

  /**
   * On the wire, params is field 1 and otherDevice is field 2, both structs.
   */
  public static final class authDevice_args implements Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("authDevice_args");

    private static final TField PARAMS_FIELD_DESC = new TField("params", TType.STRUCT, (short)1);
    private static final TField OTHER_DEVICE_FIELD_DESC = new TField("otherDevice", TType.STRUCT, (short)2);

  public AuthParameters params;
  public Device otherDevice;


  	public authDevice_args() {}

  	public authDevice_args(
      AuthParameters params,
      Device otherDevice)
  	{
      this.params = params;
      this.otherDevice = otherDevice;
  	}

  	/**
  	 * Reads until STOP. A known id carrying the wrong type is skipped and its member stays null,
  	 * and unknown ids are skipped as well.
  	 */
  	public void read(TProtocol iprot) throws TException
  	{
  		TField field;

  		iprot.readStructBegin();
  		while (true)
  		{
  			field = iprot.readFieldBegin();
  			if (field.type == TType.STOP) {
  				break;
  			}
  			switch (field.id)
  			{
          case 1:
  	        if (field.type == TType.STRUCT) {
              this.params = new AuthParameters();
              this.params.read(iprot);
            } else {
  	          TProtocolUtil.skip(iprot, field.type);
  	        }
  	        break;
          case 2:
  	        if (field.type == TType.STRUCT) {
              this.otherDevice = new Device();
              this.otherDevice.read(iprot);
            } else {
  	          TProtocolUtil.skip(iprot, field.type);
  	        }
  	        break;
  				default:
  	        TProtocolUtil.skip(iprot, field.type);
  	        break;
  			}
  			iprot.readFieldEnd();
  		}
  		iprot.readStructEnd();
  	}

  	/**
  	 * Null members are left out entirely, and the STOP marker is always written.
  	 */
  	public void write(TProtocol oprot) throws TException
  	{
  		oprot.writeStructBegin(STRUCT_DESC);

      if (this.params != null) {
        oprot.writeFieldBegin(PARAMS_FIELD_DESC);
        this.params.write(oprot);
        oprot.writeFieldEnd();
      }
      if (this.otherDevice != null) {
        oprot.writeFieldBegin(OTHER_DEVICE_FIELD_DESC);
        this.otherDevice.write(oprot);
        oprot.writeFieldEnd();
      }
  		oprot.writeFieldStop();
  		oprot.writeStructEnd();
  	}

  }

  /**
   * The return value travels as field 0, the id Thrift uses for a method's result.
   */
  public static final class authDevice_result implements Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("authDevice_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);

  public ReturnAuthParameters success;


  	public authDevice_result() {}

  	public authDevice_result(
      ReturnAuthParameters success)
  	{
      this.success = success;
  	}

  	/**
  	 * Any field other than a struct with id 0 is skipped, so success stays null and the client
  	 * reports MISSING_RESULT.
  	 */
  	public void read(TProtocol iprot) throws TException
  	{
  		TField field;

  		iprot.readStructBegin();
  		while (true)
  		{
  			field = iprot.readFieldBegin();
  			if (field.type == TType.STOP) {
  				break;
  			}
  			switch (field.id)
  			{
          case 0:
  	        if (field.type == TType.STRUCT) {
              this.success = new ReturnAuthParameters();
              this.success.read(iprot);
            } else {
  	          TProtocolUtil.skip(iprot, field.type);
  	        }
  	        break;
  				default:
  	        TProtocolUtil.skip(iprot, field.type);
  	        break;
  			}
  			iprot.readFieldEnd();
  		}
  		iprot.readStructEnd();
  	}

  	public void write(TProtocol oprot) throws TException
  	{
  		oprot.writeStructBegin(STRUCT_DESC);

      if (this.success != null) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        this.success.write(oprot);
        oprot.writeFieldEnd();
      }
  		oprot.writeFieldStop();
  		oprot.writeStructEnd();
  	}

  }

}
