package com.melrelix.playwiresdk.headerbidding

/**
 * Looks up ad units (adUnitAt), server configs (serverConfigAt) and bidders
 * (getBidderForServerType) for the ads and their header-bidding slots.
 */
internal interface PWAdConfigurationProviderInterface :
    PWAdUnitConfigurationProviderInterface, PWAdBidderConfigurationProviderInterface
