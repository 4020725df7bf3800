package io.voodoo.adn.sdk.open

/** An ad of the SDK, as its listeners receive it. */
interface AdnAd
