package org.mule.galaxy.ee.repository.client;

/**
 * The enterprise edition's repository module; products extend it to adapt the repository panels.
 */
public class RepositoryModule extends org.mule.galaxy.repository.client.RepositoryModule {
}
