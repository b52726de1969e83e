package com.velteno.liboffers.http.REST.Restlet;

import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Client;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.gson.GsonConverter;

/**
 * Configures and initialises the Restlet library for particular usage by the framework.
 *
 */
public final class RestletConfig {
  private RestletConfig() {}

  /**
   * Sets up the Restlet engine to only allow SSL connections.
   *
   * @param restletEngine the Restlet engine to configure.
   */
  private static void registerHttpsClientOnly(Engine restletEngine) {

    // Keeps only the first registered connector that supports HTTPS. If none does, the engine is
    // left with no client connectors.
    List<ConnectorHelper<Client>> clients = restletEngine.getRegisteredClients();
    List<ConnectorHelper<Client>> sslOnlyClients = new ArrayList<ConnectorHelper<Client>>(1);

    for (ConnectorHelper<Client> client: clients) {
      List<Protocol> protocols = client.getProtocols();

      if (protocols.contains(Protocol.HTTPS)) {
        sslOnlyClients.add(client);

        // Stopping at the first match leaves exactly one client, which needsConfiguration relies
        // on to skip later setup.
        break;
      }
    }

    restletEngine.setRegisteredClients(sslOnlyClients);
  }

  /**
   * Registers the GSON converter with the Restlet engine.
   * @param restletEngine the engine to register the GSON converter with.
   */
  private static void registerGsonConverter(Engine restletEngine) {
    // The live list is cleared and then replaced, leaving GsonConverter as the only converter, so
    // JSON is the only representation handled.
    List<ConverterHelper> converters = restletEngine.getRegisteredConverters();

    //remove existing converters
    converters.clear();

    //add our new one back
    List<ConverterHelper> newConverter = new ArrayList<ConverterHelper>(1);
    newConverter.add(new GsonConverter());

    restletEngine.setRegisteredConverters(newConverter);
  }

  /**
   * Returns whether the Restlet engine still needs to be configured.
   * @param restletEngine the Restlet engine to check.
   * @return {@code true} if the engine still has more than one client or converter registered,
   * {@code false} otherwise.
   */
  private static boolean needsConfiguration(Engine restletEngine) {
    //once configured, only a single client and a single converter remain registered.
    return restletEngine.getRegisteredClients().size() > 1 ||
           restletEngine.getRegisteredConverters().size() > 1;
  }


  /**
   * Initialises the Restlet library so that it only allows SSL/TLS client communication and only
   * works with JSON data.  If re-initialising the same settings no additional configuration
   * is performed.
   */
  public static void initialiseRestlet() {
    // Engine is a process-wide singleton, so this affects every Restlet client. A repeat call sees
    // at most one client and one converter and does nothing.
    Engine restletEngine = Engine.getInstance();

    if (needsConfiguration(restletEngine)) {
      OffersLog.d("RestletConfig", "Setting up Restlet for the first time");
      registerHttpsClientOnly(restletEngine);
      OffersLog.d("RestletConfig", "Client Connectors: " + restletEngine.getRegisteredClients());
      registerGsonConverter(restletEngine);
      OffersLog.d("RestletConfig", "Converters: " + restletEngine.getRegisteredConverters());
    } else {
      OffersLog.d("RestletConfig", "Restlet is already setup.");
    }
  }
}
