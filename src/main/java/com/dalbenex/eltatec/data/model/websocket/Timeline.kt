/*
 * Declares twelve top-level string constants whose values are lowercase phrases, several with
 * spaces, naming kinds of timeline events. As const vals they are inlined at each use, so editing
 * a value changes every comparison that uses it.
 */
package com.dalbenex.eltatec.data.model.websocket

const val EventActivityPlay = "activity play"
const val EventSquarePost = "square post"
const val EventSquarePostComment = "square public comment"
const val EventPlanetPost = "planet post"
const val EventPlanetEcho = "planet echo"
const val EventMadeNewFriend = "made new friend"
const val EventMeeting = "meeting"
const val EventGamePlay = "game play"
const val EventPrivateChat = "private chat"
const val EventVideoCall = "video call"
const val EventVoiceCall = "voice call"
const val EventRegistration = "registration"
